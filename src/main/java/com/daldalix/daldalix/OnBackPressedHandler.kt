package com.daldalix.daldalix

import android.util.Log
import androidx.activity.OnBackPressedCallback

class OnBackPressedHandler(private val activity: DaldaLix): (OnBackPressedCallback) -> Unit {
    /**
     * Handles back button on Activity level
     *
     * We handle back button by:
     *
     * - Auto saving; if the pref is set and the script has unsaved changes
     * - Prompting for save; if script has unsaved changes
     * - Finishing the activity otherwise
     */
    override fun invoke(callback: OnBackPressedCallback) {
        // With no script or edit fragment, the back press is consumed and the activity stays open.
        if(activity.script!=null && activity.scriptEditFragment!=null) {
            val scriptEditFragment = activity.scriptEditFragment!!
            var reasonForUnsaved = ScriptEditFragment.Companion.ReasonsForShowUnsavedChangesDialog.BACKING_OUT_OF_ACTIVITY
            //auto save if pref is set
            val prefs = scriptEditFragment.preferences
            // autoSave counts as on when the pref is unset; null prefs skip auto save.
            if(prefs?.getBoolean("autoSave", true) == true) {
                val currentDraft = scriptEditFragment.script
                if(currentDraft != null) {
                    // Only fountain and markdown drafts are auto saved.
                    if ((currentDraft.type == Script.ScriptTypes.FOUNTAIN) or (currentDraft.type == Script.ScriptTypes.MARKDOWN)) {
                        if (currentDraft.isModified) {
                            // The backup is written first, whether or not saveDraft then succeeds.
                            scriptEditFragment.backupHelper!!.saveScript(
                                scriptEditFragment.database,
                                currentDraft,
                                0
                            )
                            val saveResult = scriptEditFragment.saveScript()
                            // A failed save is only logged, and the unsaved check below then
                            // prompts the user.
                            if (!saveResult) {
                                Log.e(
                                    "DaldaLix/SEF",
                                    scriptEditFragment.getString(R.string.error_saving_on_leaving)
                                )
                            }
                        }
                    }
                }
            }
            // Read again after the auto save so the prompt reflects the draft's state after
            // saving.
            val currentDraft = scriptEditFragment.script
            if(currentDraft != null && currentDraft.isModified){
                scriptEditFragment.showUnsavedChangesDialog(reasonForUnsaved)
            } else if(scriptEditFragment.activity != null) {
                scriptEditFragment.requireActivity().finish()
            }
        }
    }
}
