/*
 * Holds a rendered screenplay's inputs and its HTML as a Parcelable, and supplies shared helpers
 * that turn Fountain text into HTML. Parcelize writes the constructor properties, routing the
 * Context through NoContext so that it is dropped. The companion's regexes drive formatMarkup,
 * which buildParagraph applies to title-page lines taken from lineCache. bodyForScriptPage uses
 * formatMarkup, parseImageSize, imagePath and the type lists, and locks on this companion while it
 * builds a page.
 */
package com.daldalix.daldalix

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.TextUtils
import androidx.annotation.WorkerThread
import androidx.collection.ArrayMap
import java.util.regex.Pattern
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

@WorkerThread
@Parcelize
class FNHTMLScript
    (val titlePageDictList: ArrayList<Map<String, List<String>>>,
    val myContext: @WriteWith<FNHTMLScript.NoContext> Context?,
    val theScript: Script,
    var html: String?
   ) : Parcelable {

    /** A Context can't be written to a parcel: none is written, and the recreated script has none. */
    object NoContext : Parceler<Context?> {
        override fun create(parcel: Parcel): Context? = null
        override fun Context?.write(parcel: Parcel, flags: Int) {}
    }
    
    companion object {
        // Fountain emphasis markup: *italic*, **bold**, ***bold italic***, _underline_ and their combinations
        private val boldItalicUnderlinePattern = Pattern.compile("(?:_\\*{3}|\\*{3}_)([^*]+?)(?:_\\*{3}|\\*{3}_)")
        private val boldItalicPattern = Pattern.compile("(?:\\*{3})([^*]+?)(?:\\*{3})")
        private val boldUnderlinePattern = Pattern.compile("(?:_\\*{2}|\\*{2}_)([^*_]+?)(?:_\\*{2}|\\*{2}_)")
    
        private val italicUnderlinePattern = Pattern.compile("(?:_\\*{1}|\\*{1}_)([^*_]+?)(?:_\\*{1}|\\*{1}_)")
        private val boldPattern = Pattern.compile("(?:\\*{2})(?!\\*{2})([^*]+?)(?:\\*{2})")
        /**
         * The lookarounds keep a single asterisk from matching when it sits next to another
         * asterisk.
         */
        private val italicPattern = Pattern.compile("(?<!\\*)(?:\\*{1})(?!\\*{1})([^\\*]+?)(?:\\*{1})(?!\\*{1})(?!\\*{1})")
        private val underlinePattern = Pattern.compile("(?:_)([^_]+?)(?:_)")
        private val notePattern = Pattern.compile("\\[{2}(.*?)]{2}")
        /**
         * Matches a continued marker after whitespace in any case, such as " (CONT'D)" or "
         * (continued)".
         */
        val continuedPattern = Pattern.compile("(?i)\\s+\\(cont(.*)d\\)")
        /**
         * Matches a final parenthetical together with the whitespace around it, such as " (V.O.)"
         * in "BOB (V.O.)". The greedy .* runs from the first ( to a ) at the end of the text.
         */
        val trailingParenthesisPattern = Pattern.compile("(\\s*\\(.*\\)\\s*$)")
        /**
         * These matchers are built over an empty string and keep match state, so each use needs
         * reset with the real input.
         */
        val trailingParenthesisMatcher = trailingParenthesisPattern.matcher("")
        val boldItalicMatcher = boldItalicPattern.matcher("")
        val boldMatcher = boldPattern.matcher("")
        val italicMatcher = italicPattern.matcher("")
        val underlineMatcher = underlinePattern.matcher("")
        val noteMatcher = notePattern.matcher("")
        val continuedMatcher = continuedPattern.matcher("")
        // element types that keep an open dual-dialogue block going
        val groupTypes = intArrayOf(4, 2, 9)
        // element types left out of the page body
        val skipTypes = intArrayOf(10, 11, 6)
        /**
         * The title page's values by key, filled by Script.renderFountain. Shared across all
         * renders and not synchronized itself.
         */
        val lineCache = ArrayMap<String, List<String>>()
        
        /**
         * Escapes HTML special characters in the path before it is placed in an img src attribute.
         */
        @JvmStatic
        fun imagePath(path: String): String = Html.escapeHtml(path)

        @JvmStatic
        fun parseImageSize(line: String): IntArray { // width and height, each kept within its limits
            // Tokens 1 and 2 are width and height, and a missing or non-numeric token keeps the
            // default of 12. Width must lie in 12..432 and height in 1..792, otherwise 12 is used,
            // so "pic.png 500 100" gives [12, 100].
            val params = line.split(" ").toTypedArray()
            val defaultWidth = 12
            var width = defaultWidth
            try {
                width = Integer.parseInt(params[1])
            } catch (e: NumberFormatException) { } catch (e: IndexOutOfBoundsException) { }
            if (width < 12 || width > 432) width = defaultWidth
            val defaultHeight = 12
            var height = defaultHeight
            try { height = Integer.parseInt(params[2]) }
            catch (e: NumberFormatException) { } catch (e: IndexOutOfBoundsException) { }
            if (height < 1 || height > 792) height = defaultHeight
            return intArrayOf(width, height)
        }
        
        @JvmStatic fun buildParagraph(paraType: String, paraClass: String, prefix: String, postfix: String): String {
            // Each cached line for paraType is encoded, formatted and ended with <br>. postfix
            // appears only when the key has no cached lines, while prefix always leads, so lines
            // ["A"] give <p class='c'>prefixA<br></p>.
            var content = ""
            val lines = lineCache[paraType]
            if (lines != null) {
                for (line in lines) {
                    val lineHTML: String = TextUtils.htmlEncode(line)
                    content += formatMarkup(lineHTML) + "<br>"
                }
            }
            val placeholder = if (content != "") "" else postfix
            return "<p class='$paraClass'>$prefix$content$placeholder</p>"
        }
        
        /**
         * Order matters: three-asterisk and mixed underscore forms are replaced before
         * two-asterisk forms, which come before single ones, so ***x*** becomes bold italic rather
         * than being split by the bold or italic pattern. None of the inserted tags contain
         * asterisks or underscores, so later patterns do not match them.
         */
        @JvmStatic fun formatMarkup(text: String?): String {
            var htmlText: String
            
            htmlText = boldItalicUnderlinePattern.matcher(text).replaceAll("<strong><em><u><span style=\"font-weight:bold\"><span class=\"italic\"><span class=\"underline\">$1</span></span></span></u></em></strong>")
            
            htmlText = boldItalicPattern.matcher(htmlText).replaceAll("<strong><em><span style=\"font-weight:bold\"><span class=\"italic\">$1</span></span></em></strong>")
            
            htmlText = boldUnderlinePattern.matcher(htmlText).replaceAll("<strong><u><span style=\"font-weight:bold\"><span class=\"underline\">$1</span></span></u></strong>")
            
            htmlText = italicUnderlinePattern.matcher(htmlText).replaceAll("<em><u><span class=\"italic\"><span class=\"underline\">$1</span></span></u></em>")
            
            htmlText = boldPattern.matcher(htmlText).replaceAll("<strong><span class=\"bold\">$1</span></strong>")
            
            htmlText = italicPattern.matcher(htmlText).replaceAll("<em><span class=\"italic\">$1</span></em>")
            
            htmlText = underlinePattern.matcher(htmlText).replaceAll("<u><span class=\"underline\">$1</span></u>")
            
            htmlText = notePattern.matcher(htmlText).replaceAll("")
            
            return htmlText
        }
    }
}
