/*
 * Dispatches a click by the view code given at construction, calling ScriptEditFragment for a new
 * script, saving, paging and selection, or the activity for the remove-ads dialog. Codes 3 and 6
 * both page down and 5 and 7 both page up. Any code outside 0 to 7 opens the FAQ in a custom tab.
 */
package unnamed

import android.util.Log
import android.view.View
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment

class EditFragmentClickListener(
    val fragment: ScriptEditFragment,
    val whichView: Int): View.OnClickListener {
    override fun onClick(view: View) {
        when (whichView) {
            0 -> fragment.newScript()
            1 -> (fragment.requireActivity() as DaldaLix).showRemoveAdsDialog()
            2 -> {
                // Only a modified script is saved, and the backup copy is written through
                // backupHelper before saveScript(); script and backupHelper must be non-null here
                // or !! throws.
                if (fragment.script!!.isModified) {
                    fragment.backupHelper!!.saveScript(
                        fragment.database, fragment.script, 1)
                    fragment.saveScript()
                }
            }
            3 -> fragment.pageDown()
            4 -> { // grow the selection to include the marked range
                if (fragment.shiftPressed) {
                    try { // the following throws when the character
                        //range specified isn't valid
                        if (fragment.editText.selectionStart < fragment.selectionStart) {
                            fragment.editText.setSelection(fragment.editText.selectionStart, fragment.selectionEnd)
                        } else if (fragment.editText.selectionEnd > fragment.selectionEnd) {
                            fragment.editText.setSelection(fragment.editText.selectionEnd, fragment.selectionStart)
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        Log.e("DaldaLix/SEF", e.localizedMessage, e)
                    }
                }
                // now mark the current selection
                fragment.selectionEnd = fragment.editText.selectionEnd
                fragment.selectionStart = fragment.editText.selectionStart
            }
            5 -> fragment.pageUp()
            6 -> fragment.pageDown()
            7 -> fragment.pageUp()
            else -> DaldaLix.openCustomTab(fragment.requireActivity(),
                fragment.requireActivity().getString(R.string.uri_faq))
        }
    }
}
