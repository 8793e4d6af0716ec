package unnamed

import android.util.Log
import android.view.View
import com.daldalix.daldalix.DSMultiAutoCompleteTextView
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment

class EditFragmentClickListener(
    val fragment: ScriptEditFragment,
    val whichView: Int): View.OnClickListener {
    override fun onClick(view: View) {
        val c = fragment
        when (whichView) {
            0 -> c.onActionButtonClick()
            1 -> (c.k0() as DaldaLix).onEditBarMenuClick()
            2 -> {
                // A backup is written only when the script has unsaved changes. An unchanged
                // script leaves this button with nothing to do.
                if (c.script!!.modified) {
                    c.backupHelper!!.backup(
                        c.backupLocation, c.script, 1)
                    c.onBackupDone()
                }
            }
            3 -> c.goForward()
            4 -> { // grow the selection to include the marked range
                if (c.selectionMarked) {
                    try { // the following throws when the character
                        //range specified isn't valid
                        if (c.et.selectionStart < c.markStart) {
                            (c.et
                                    as DSMultiAutoCompleteTextView)
                                .setSelection(c.et.selectionStart, c.markEnd)
                        } else if (c.et.selectionEnd > c.markEnd) {
                            (c.et
                                    as DSMultiAutoCompleteTextView)
                                .setSelection(c.et.selectionEnd, c.markStart)
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        Log.e("DaldaLix/SEF", e.localizedMessage, e)
                    }
                }
                // now mark the current selection
                c.markEnd = c.et.selectionEnd
                c.markStart = c.et.selectionStart
            }
            5 -> c.goBack()
            6 -> c.goForward()
            7 -> c.goBack()
            else -> DaldaLix.openUri(c.k0(),
                c.k0().getString(R.string.uri_faq))
        }
    }
}
