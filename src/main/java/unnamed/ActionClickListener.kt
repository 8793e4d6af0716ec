/*
 * Runs one of four click actions, chosen by the integer mode given at construction, and casts the
 * untyped target to the class that action needs. Mode 0 shows the remove-ads dialog, 1 collapses
 * the backup bottom sheet, 2 completes an app update, and any other value prints a diff.
 */
package unnamed

import android.view.View
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.PrintDoer
import com.daldalix.daldalix.R
import com.daldalix.daldalix.backup.DSBackupActivity
import com.daldalix.daldalix.compare.ScriptCompareActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

class ActionClickListener(private val mode: Int, private val target : Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> (target as DaldaLix).showRemoveAdsDialog()
            1 -> (target as DSBackupActivity).behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            2 -> (target as DaldaLix).appUpdateManager.completeUpdate()
            else -> {
                // This cast throws ClassCastException if target is of another class. Once it
                // succeeds, target is smart-cast for the lines below.
                target as ScriptCompareActivity

                // Instantiate the printing object
                if (target.printDoer == null)
                    target.printDoer = PrintDoer(target)
                // The printer is created on the first click and kept on the activity, so later
                // clicks reuse it. The diff title, the HTML built from the diff result and the
                // subscription flag are passed to it.
                target.printDoer!!.confirmAndPrint(
                    target.getString(R.string.diff_file_title),
                    target.buildPrintHtml(target.diffResult),
                    target.noAdsSubscribed
                )
            }
        }
    }
}
