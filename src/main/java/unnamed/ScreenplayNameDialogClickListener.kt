package unnamed

import android.content.DialogInterface
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog

/**
 * An [android.content.DialogInterface.OnClickListener]
 * class.
 *
 *
 * This class is used in the [ScriptEditFragment]'s
 * dialogs that lead to saving the screenplay under a new name or format.
 */
class ScreenplayNameDialogClickListener : DialogInterface.OnClickListener {
    val fragment: ScriptEditFragment
    val mode: Int

    /**
     * The constructor for the [ScreenplayNameDialogClickListener] class.
     * @param fragment The fragment to which the new instance will belong.
     * @param mode Which dialog this listener serves.
     */
    constructor(fragment: ScriptEditFragment, mode: Int) {
        this.fragment = fragment
        this.mode = mode
    }

    /**
     * Modes 0 and 1 ignore i. In modes 2 and above, i is the index of the chosen list entry.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (mode) {
            0 -> {
                fragment.showNewScreenplayDialog(
                    ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD
                )
            }
            1 -> {
                fragment.greenToast(
                    fragment.getString(R.string.ErrorCouldntAccessScreenplay),
                    4
                )
            }
            2 -> {
                var reason: ReasonsForChooseNewScreenplayNameDialog? = null
                // Index 0 is Fountain, 1 is FDX and 2 is HTML. Button constants are negative, so
                // pressing a dialog button returns without saving.
                when (i) {
                    0 -> reason = ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FOUNTAIN
                    1 -> reason = ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX
                    2 -> reason = ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML
                    else -> return
                }
                fragment.showNewScreenplayDialog(reason)
            }
            else -> {
                var reason: ReasonsForChooseNewScreenplayNameDialog? = null
                // This list is shorter than the mode 2 list, and HTML is at index 1 here rather
                // than 2. The index order must match the order of the items shown.
                when (i) {
                    0 -> reason =
                        ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN
                    1 -> reason = ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML
                    else -> return
                }
                fragment.showNewScreenplayDialog(reason)
            }
        }
    }
}
