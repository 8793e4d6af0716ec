package com.daldalix.daldalix

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import java.util.LinkedList

/**
 * The undo/redo history of a TextView: every change is recorded as the text it replaced and the
 * text that replaced it. The editor replays them (ScriptEditFragment.undo/redo) with isUndoOrRedo
 * set, so the replay itself is not recorded.
 */
class TextViewUndoRedo(val textView: TextView) {
    var isUndoOrRedo = false
    val editHistory = EditHistory()

    init {
        textView.addTextChangedListener(EditTextChangeListener())
    }

    fun canUndo() = editHistory.mmPosition > 0

    fun canRedo() = editHistory.mmPosition < editHistory.mmHistory.size

    fun clearHistory() {
        editHistory.mmPosition = 0
        editHistory.mmHistory.clear()
    }

    /**
     * Keeps at most maxHistorySize edits, dropping the oldest first.
     */
    fun setMaxHistorySize(maxHistorySize: Int) {
        editHistory.mmMaxHistorySize = maxHistorySize
        editHistory.trimHistory()
    }

    class EditItem(val start: Int, val before: CharSequence, val after: CharSequence)

    class EditHistory {
        var mmPosition = 0
        var mmMaxHistorySize = -1
        val mmHistory = LinkedList<EditItem>()

        /**
         * A new edit drops the ones that were undone after the current position.
         */
        fun add(item: EditItem) {
            while (mmHistory.size > mmPosition) mmHistory.removeLast()
            mmHistory.add(item)
            mmPosition++
            trimHistory()
        }

        fun trimHistory() {
            if (mmMaxHistorySize < 0) return
            while (mmHistory.size > mmMaxHistorySize) {
                mmHistory.removeFirst()
                mmPosition--
            }
            if (mmPosition < 0) mmPosition = 0
        }
    }

    private inner class EditTextChangeListener : TextWatcher {
        private var beforeChange: CharSequence = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            if (!isUndoOrRedo) beforeChange = s.subSequence(start, start + count).toString()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!isUndoOrRedo) editHistory.add(EditItem(start, beforeChange, s.subSequence(start, start + count).toString()))
        }

        override fun afterTextChanged(s: Editable) {}
    }
}
