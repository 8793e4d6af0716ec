/*
 * Acts on a button press in the unsaved-changes dialog, mapping the reason's ordinal plus one to
 * quitting the activity, starting a new script or passing on a new intent. The first constructor
 * sets mode 0, which saves before acting. The second, with the same arguments in reverse order,
 * sets mode 1, which acts without saving. A null reason, or an ordinal past the third, only logs
 * an error.
 */
package unnamed

import android.content.DialogInterface
import android.util.Log
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptEditFragment.Companion.ReasonsForShowUnsavedChangesDialog

class UnsavedChangesDialogClickListener : DialogInterface.OnClickListener {
    val fragment: ScriptEditFragment
    val reason: ReasonsForShowUnsavedChangesDialog?
    val mode: Int

    constructor(
        fragment: ScriptEditFragment,
        reason: ReasonsForShowUnsavedChangesDialog?
    ) {
        mode = 0
        this.fragment = fragment
        this.reason = reason
    }

    constructor(
        reason: ReasonsForShowUnsavedChangesDialog?,
        fragment: ScriptEditFragment
    ) {
        mode = 1
        this.reason = reason
        this.fragment = fragment
    }

    override fun onClick(
        dialogInterface: DialogInterface?,
        i: Int
    ) {
        // Branch number of the reason, -1 when there is none
        val positiveResult: Int = if (reason != null) reason.ordinal + 1 else -1
        // Example: a reason with ordinal 1 gives 2, so mode 0 saves and then calls newScript, and
        // mode 1 calls newScript directly.
        when (mode) {
            0 -> {
                // The backup with flag 1 is written first, then the script is saved; the result of
                // this saveScript is not checked.
                fragment.backupHelper!!.saveScript(fragment.database, fragment.script, 1)
                fragment.saveScript()
                when (positiveResult) {
                    1 -> {
                        dialogInterface?.dismiss()
                        // requireActivity throws when the fragment has no activity, so this check
                        // keeps a detached fragment from failing here.
                        if (fragment.activity != null) {
                            fragment.requireActivity().finish()
                        }
                    }
                    2 -> fragment.newScript()
                    3 -> {
                        // The third reason writes a second backup, with flag 0. The new-intent
                        // listener is notified only when saveScript returns true.
                        fragment.backupHelper!!.saveScript(fragment.database, fragment.script, 0)
                        if (fragment.saveScript()) {
                            ScriptEditFragment.onNewIntentListener!!.onNewIntentCameIn()
                        }
                    }
                    else -> Log.e("DaldaLix/SEF", fragment.getString(R.string.error))
                }
            }
            1 -> when (positiveResult) {
                1 -> {
                    dialogInterface?.dismiss()
                    if (fragment.activity != null) {
                        fragment.requireActivity().finish()
                    }
                }
                2 -> fragment.newScript()
                // With nothing saved, the listener is notified unconditionally.
                3 -> ScriptEditFragment.onNewIntentListener!!.onNewIntentCameIn()
                else -> Log.e("DaldaLix/SEF", fragment.getString(R.string.error))
            }
        }
    }
}
