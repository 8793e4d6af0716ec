package com.daldalix.daldalix

import android.view.View

/** Click handler shared by the clam digger (action 0) and the script editor (other actions). */
class ClickActionListener(@JvmField val action: Int, @JvmField val target: Any) : View.OnClickListener {

    override fun onClick(view: View) {
        if (action == 0) {
            // The three navigation buttons are disabled before digAgain runs, so they cannot be
            // tapped during the dig.
            target as ClamDiggerActivity
            target.clamdiggerMainBinding.clamDiggerDigAgainButton.isEnabled = false
            target.clamdiggerMainBinding.nextButton.isEnabled = false
            target.clamdiggerMainBinding.prevButton.isEnabled = false
            target.digAgain()
        } else {
            // Any non-zero action requires a ScriptEditFragment target, otherwise the cast throws
            // ClassCastException.
            target as ScriptEditFragment
            // Only Final Draft scripts that need conversion are handled, so other clicks do
            // nothing. script must be non-null.
            if (target.script!!.needsConversion
                    && target.script!!.type == Script.ScriptTypes.FINAL_DRAFT) {
                // The host activity must be a DaldaLix. The dialog is stored on the fragment and
                // shown before the conversion task starts.
                target.progressDialog =
                    (target.requireActivity() as DaldaLix).createProgressDialog(target.requireActivity(),
                    target.getString(R.string.pd_converting_title),
                    target.getString(R.string.pd_converting_screenplay),
                    true, false)
                target.progressDialog!!.show()
                ScriptEditFragment.ConvertFD2FountainTask(target)
                    .execute() }
        }
    }
}
