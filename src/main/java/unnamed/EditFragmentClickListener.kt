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
            0 -> c.newScript()
            1 -> (c.requireActivity() as DaldaLix).showRemoveAdsDialog()
            2 -> {
                // A backup is written only when the script has unsaved changes. An unchanged
                // script leaves this button with nothing to do.
                if (c.script!!.isModified) {
                    c.backupHelper!!.saveScript(
                        c.database, c.script, 1)
                    c.saveScript()
                }
            }
            3 -> c.pageDown()
            4 -> { // grow the selection to include the marked range
                if (c.shiftPressed) {
                    try { // the following throws when the character
                        //range specified isn't valid
                        if (c.editText.selectionStart < c.selectionStart) {
                            (c.editText
                                    as DSMultiAutoCompleteTextView)
                                .setSelection(c.editText.selectionStart, c.selectionEnd)
                        } else if (c.editText.selectionEnd > c.selectionEnd) {
                            (c.editText
                                    as DSMultiAutoCompleteTextView)
                                .setSelection(c.editText.selectionEnd, c.selectionStart)
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        Log.e("DaldaLix/SEF", e.localizedMessage, e)
                    }
                }
                // now mark the current selection
                c.selectionEnd = c.editText.selectionEnd
                c.selectionStart = c.editText.selectionStart
            }
            5 -> c.pageUp()
            6 -> c.pageDown()
            7 -> c.pageUp()
            else -> DaldaLix.openCustomTab(c.requireActivity(),
                c.requireActivity().getString(R.string.uri_faq))
        }
    }
}
