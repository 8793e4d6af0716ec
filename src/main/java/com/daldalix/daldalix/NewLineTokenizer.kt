/*
 * Makes each line of a MultiAutoCompleteTextView one token: it starts after the previous newline
 * and any leading spaces, ends at the next newline, and a completed token gets a trailing newline.
 */
package com.daldalix.daldalix

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView

class NewLineTokenizer : MultiAutoCompleteTextView.Tokenizer {
    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var i = cursor
        // For "ab\n  cd" with cursor 7, scanning back stops at 3, and skipping spaces gives 5.
        while (i > 0 && text[i-1] != '\n')
            i--
        // Skip leading spaces of the line
        while (i < cursor && text[i] == ' ')
            i++
        return i
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        val len = text.length
        var i = cursor
        while (i < len) {
            if (text[i] == '\n')
                return i
            else
                i++
        }
        return len
    }

    override fun terminateToken(text: CharSequence): CharSequence {
        var i = text.length
        // Trailing spaces are ignored, so text ending in a newline plus spaces is returned
        // unchanged; any other text gets a newline, with its spans copied over.
        while (i > 0 && text[i-1] == ' ')
            i--
        return if (i > 0 && text[i-1] == '\n') {
            text
        } else {
            if (text is Spanned) {
                val sp = SpannableString("$text\n")
                TextUtils.copySpansFrom(text, 0, text.length, Any::class.java, sp, 0)
                sp
            } else {
                "$text\n"
            }
        }
    }
}
