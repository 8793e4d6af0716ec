/*
 * Applies markdown styling to a range of the edit fragment's text when posted as a Runnable. It
 * matches five shared patterns against the substring between start and end, and shifts each match
 * back into whole-text offsets before setting a span. The matcher in use is stored on the
 * fragment, which is reset for each pattern.
 */
package unnamed

import android.graphics.Typeface
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.core.content.ContextCompat
import com.daldalix.daldalix.FNHTMLScript
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment

/**
 * Does one of two jobs, chosen by the constructor: mode 0 applies markdown spans to a
 * ScriptEditFragment, and mode 1 passes start and end to the consumer.
 * (Mode 1, a library job, is kept out of the build in HighlightRunnableLibrary.kt.)
 */
class HighlightRunnable : Runnable {
    /**
     * Only the shown constructor sets this, and it sets 0. The run method handles no other value.
     */
    private var mode : Int
    /**
     * This is an offset into the whole editor text. Matches found in the substring are shifted by
     * it, so a match at 0..5 with start 10 is styled at 10..15.
     */
    private var start : Int
    private var end : Int
    private lateinit var target : Any

    constructor(target: ScriptEditFragment, start: Int, end: Int) {
        // Just highlight markdown
        mode = 0
        this.target = target
        this.start = start
        this.end = end
    }

    override fun run() {
        when (mode) {
            0 -> {
                val target = target as ScriptEditFragment
                // If the text shrank after this was scheduled, subSequence throws and run returns
                // without setting any span.
                val stringBuilder: CharSequence = try {
                    target.editText.text!!.subSequence(start, end)
                } catch (e: IndexOutOfBoundsException) {
                    return
                }

                // Alter the formatting for the widget highlights
                target.matcher = FNHTMLScript.boldMatcher.reset(stringBuilder.toString())
                // Spans are SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge does not widen
                // them. Existing spans are not removed first, so a rerun over the same range adds
                // spans on top.
                while (target.matcher!!.find()) {
                    target.editText.text!!.setSpan(
                        StyleSpan(Typeface.BOLD), target.matcher!!.start() + start,
                        target.matcher!!.end() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // The passes run in a fixed order: bold, underline, note colour, italic, then
                // bold-italic. Overlapping matches from different passes stack their spans.
                target.matcher = FNHTMLScript.underlineMatcher.reset(stringBuilder.toString())
                while (target.matcher!!.find()) {
                    target.editText.text!!.setSpan(
                        UnderlineSpan(), target.matcher!!.start() + start, target.matcher!!.end() +
                                start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                target.matcher = FNHTMLScript.noteMatcher.reset(stringBuilder.toString())
                while (target.matcher!!.find()) {
                    // requireContext throws if the fragment is no longer attached when this runs.
                    target.editText.text!!.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                target.requireContext(),
                                R.color.highlight_color
                            )
                        ), target.matcher!!.start() + start, target.matcher!!.end() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                target.matcher = FNHTMLScript.italicMatcher.reset(stringBuilder.toString())
                while (target.matcher!!.find()) {
                    target.editText.text!!.setSpan(
                        StyleSpan(Typeface.ITALIC), target.matcher!!.start() + start, target.matcher!!.end() +
                                start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                target.matcher = FNHTMLScript.boldItalicMatcher.reset(stringBuilder.toString())
                while (target.matcher!!.find()) {
                    target.editText.text!!.setSpan(
                        StyleSpan(Typeface.BOLD_ITALIC), target.matcher!!.start() + start,
                        target.matcher!!.end() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
    }}
