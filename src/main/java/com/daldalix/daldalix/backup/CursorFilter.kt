/*
 * Declares a Filter subclass for cursor-backed results, overriding the conversion, filtering and
 * publishing hooks that Filter calls, plus a nested CursorFilterClient interface with no members.
 */
package com.daldalix.daldalix.backup

import android.database.Cursor
import android.widget.Filter

class CursorFilter : Filter() {
    interface CursorFilterClient

    override fun convertResultToString(resultValue: Any): CharSequence {
        val cursor: Cursor = resultValue as Cursor
        throw NullPointerException()
    }

    override fun performFiltering(constraint: CharSequence): FilterResults {
        throw NullPointerException()
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        throw NullPointerException()
    }
}
