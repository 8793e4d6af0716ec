/*
 * Maps a click to a viewer action by mode. Modes 0 and 2 page up, 1 and 3 page down, and 4 opens
 * the file picker. Mode 5 and any other value forward to the edit fragment's primary or secondary
 * action.
 */
package unnamed

import android.view.View
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptViewFragment

class ScriptViewClickListener (private val fragment : ScriptViewFragment, private val mode : Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(mode) {
            0 -> fragment.pageUp()
            1 -> fragment.pageDown()
            2 -> fragment.pageUp()
            3 -> fragment.pageDown()
            4 -> fragment.openFilePicker()
            // The cast throws if the host activity is not DaldaLix. Nothing happens when no edit
            // fragment exists.
            5 -> { val editFragment: ScriptEditFragment? = (fragment.requireActivity() as DaldaLix).scriptEditFragment
                editFragment?.onViewerPrimaryAction()}
            else -> { val editFragment: ScriptEditFragment? = (fragment.requireActivity() as DaldaLix).scriptEditFragment
                editFragment?.onViewerSecondaryAction()}
        }
    }
}
