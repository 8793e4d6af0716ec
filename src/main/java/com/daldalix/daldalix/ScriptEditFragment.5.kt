package com.daldalix.daldalix

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Parcelable
import android.text.InputType
import android.text.Selection
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.daldalix.daldalix.backup.DSBackupActivity
import com.daldalix.daldalix.backup.DSBackupHelper
import com.daldalix.daldalix.compare.ScriptCompareActivity
import com.daldalix.daldalix.databinding.NewscreenplaydialogBinding
import com.daldalix.daldalix.databinding.ScripteditviewBinding
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.Job
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

import unnamed.ScriptTextStateHolder

/**
 * This binding is shared at file level and cleared in onDestroyView, so code that reads it must
 * expect null.
 */
var scriptEditBinding: ScripteditviewBinding? = null

@Parcelize
class ScriptEditFragment : Fragment(), TextWatcher, Parcelable {

    interface OnIsSubscribedToNoAdsListener {
        fun isSubscribedToNoAds(): Boolean
    }

    private var newScreenplayBinding : NewscreenplaydialogBinding? = null
    private var soundPool: SoundPool? = null
    internal lateinit var adViewEdit: AdView
    private var adapter: ArrayAdapter<*>? = null
    private lateinit var editText: DSMultiAutoCompleteTextView
    private var shareItem: MenuItem? = null
    private var saveItem: MenuItem? = null
    private var undoItem: MenuItem? = null
    private var redoItem: MenuItem? = null
    private var renumberMenuItem: MenuItem? = null
    private var saveButton: ImageButton? = null
    private lateinit var undoRedo: TextViewUndoRedo
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var progressDialog: ProgressDialog? = null
    private var helpHintSpan: SpannableString? = null
    private var styledText: SpannableString? = null
    private var preferences: SharedPreferences? = null

    var backupHelper: DSBackupHelper? = null
    var database: SQLiteDatabase? = null

    private var editorFlag: Boolean = false
    private var viewFlag: Boolean = false
    private var imeSuggestionsDefault: Boolean = false

    // Hold EditText state.
    var autoStyling: Boolean = false
    var script: Script? = null
    // When set, onPause skips the auto-save.
    @IgnoredOnParcel
    var suppressAutoSave: Boolean = false
    @IgnoredOnParcel
    var editorMode: Int = 0
    @IgnoredOnParcel
    var resultLauncher: ActivityResultLauncher<Intent>? = null

    private fun updateEditorSettings() {
        if (isAdded && context != null && preferences != null && scriptEditBinding != null && scriptEditBinding?.editorLayout != null) {
            requireActivity().runOnUiThread(ScriptTextStateHolder(this, 0))
        }

        var inputType: Int
        if (isAdded && preferences != null && context != null) {
            // With IME suggestions on, the field asks for auto-correct. Otherwise it asks for
            // auto-complete, which the script adapter below supplies.
            if (preferences!!.getBoolean("getIMEsuggests", imeSuggestionsDefault)) {
                inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
                editText.inputType = inputType
            } else {
                inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
                editText.inputType = inputType
            }
        }

        if (isAdded && preferences != null && progressDialog != null) {
            // Check to see whether the autoStyling preference has changed
            // if so, automatically do it or undo it depending on the case.
            when {
                preferences!!.getBoolean("autostyling", false) != autoStyling -> {
                    // Autostyling changed
                    try {
                        if (preferences!!.getBoolean("autostyling", false) &&
                                script!!.type == Script.ScriptTypes.FOUNTAIN) {
                            // Style the whole thing
                            autoStyling = true
                            // The editor is disabled while the deferred selections are queued, so
                            // typing cannot shift the offsets computed from this snapshot.
                            editText.isEnabled = false
                            var start = 0
                            var end = editText.text.toString().indexOf('\n')
                            val documentLength = editText.length()

                            // Styles the text one line at a time, up to but not including each
                            // newline. The loop stops when no newline is left or when the next
                            // newline is the last character. For "ab\ncd" (length 5), 0..2 is
                            // styled in the loop and 3..5 afterwards. For "ab\n" nothing runs in
                            // the loop and 0..3 is styled afterwards.
                            while (
                                start >= 0 &&
                                (end < (documentLength - 1)) &&
                                (end != -1)
                            ) {
                                setSelectionDeferred(start, end)

                                start = end + 1
                                end = editText.text.toString().indexOf('\n', start)
                            }

                            // Covers the tail the loop leaves: the last line, or the whole text
                            // when it has no newline.
                            setSelectionDeferred(start, documentLength)

                            editText.isEnabled = true


                        } else {
                            // Toss all the offending spans
                            for (s in editText.text.getSpans(0, editText.text.toString().length, CharacterStyle::class.java))
                                editText.text.removeSpan(s)
                            autoStyling = false
                        }
                    } catch (ioobe: IndexOutOfBoundsException) {
                        Log.e("DaldaLix/SEF", getString(R.string.error_styling_whole_editor), ioobe)
                    }
                }
            } // when
        }
        if (adapter != null && preferences != null) {
            // Script suggestions default to on, but they are attached only for FOUNTAIN scripts. A
            // null adapter detaches them.
            if (preferences!!.getBoolean("getscriptsuggests", true) &&
                    script!!.type == Script.ScriptTypes.FOUNTAIN) {
                editText.setAdapter<ArrayAdapter<*>>(adapter)
            } else {
                editText.setAdapter<ArrayAdapter<*>>(null)
            }
        }
    }

    /**
     * This also fires for the replace done by undo and redo, so those mark the script as modified
     * and unlocked too. saveButton and shareItem are dereferenced whenever saveItem is set.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (script != null) {
            script!!.isModified = true
            script!!.isLocked = false
        }
        if (saveItem != null) {
            saveItem!!.isEnabled = true
            saveButton!!.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_menu_save_red))
            shareItem!!.isVisible = false
            shareItem!!.isEnabled = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Bindings are dropped with the view, so no view is kept past the view's lifetime.
        newScreenplayBinding = null
        scriptEditBinding = null
    }

    private fun redo() {
        val history = undoRedo.editHistory
        // Take the next edit from the history and step forward.
        val redoEdit = if (undoRedo.canRedo() && history.mmPosition < history.mmHistory.size)
            // Post-increment: the edit at the current position is replayed, then the position
            // moves past it. The size check keeps the index in range even if canRedo disagrees.
            history.mmHistory[history.mmPosition++]
        else null

        if (redoEdit != null) {
            val editable = undoRedo.textView.editableText
            val start = redoEdit.start

            // Replace the section being changed with the edit's new text.
            val end = start + redoEdit.before.length
            // The flag is raised only for the duration of the replace, so that text change is
            // marked as an undo or redo step.
            undoRedo.isUndoOrRedo = true
            editable.replace(start, end, redoEdit.after)
            undoRedo.isUndoOrRedo = false
            
            // Strip the underline spans left in the text after the replace call.
            for (o in editable.getSpans(0, editable.length, UnderlineSpan::class.java))
                editable.removeSpan(o)
            
            Selection.setSelection(editable, start + redoEdit.after.length)
        }
    }

    private fun renumberScenes() {
        if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
            // The dialog stays up until something dismisses it. onPause always does.
            progressDialog = ProgressDialog.show(requireActivity(),
                    getString(R.string.renumber_scenes),
                    getString(R.string.pd_renumbering_scenes))
            RenumberScenesTask(
                    this,
                    editText.text.toString().split("\n").toTypedArray(),
                    false).execute()
        }
    }

    private fun undo() {
        val history = undoRedo.editHistory
        // Step back in the history and take the edit found there.
        val undoEdit = if (undoRedo.canUndo() && history.mmPosition != 0)
            // Pre-decrement: the position steps back first, then the edit now at that position is
            // reverted. The check for zero keeps the index from going to -1.
            history.mmHistory[--history.mmPosition]
        else null

        if (undoEdit != null) {
            val editable = undoRedo.textView.editableText
            val start = undoEdit.start
            // After the edit, its new text occupies start plus the length of after. For an edit at
            // 5 that turned "ab" into "xyz", this replaces 5..8 with "ab" and leaves the cursor at
            // 7.
            val end = start + undoEdit.after.length
            undoRedo.isUndoOrRedo = true
            editable.replace(start, end, undoEdit.before)
            undoRedo.isUndoOrRedo = false
            // Same cleanup as redo: no underline spans stay in the text after the replace.
            for (o in editable.getSpans(0, editable.length, UnderlineSpan::class.java))
                editable.removeSpan(o)
            Selection.setSelection(editable, start + undoEdit.before.length)
        }
    }


    /// Options Menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            // This branch does not return, so the compare screen falls through to the final return
            // false.
            if (item.itemId == R.id.compareScriptItem) {
                val compareScriptIntent = Intent(requireActivity(), ScriptCompareActivity::class.java)
                // The subscription state is passed as the string "true" or "false", not as a
                // boolean extra.
                compareScriptIntent.putExtra("isSubscribedToNoAds", noAdsListener!!.isSubscribedToNoAds().toString())
                startActivity(compareScriptIntent)
                requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
            }
            when (item.itemId) {
                R.id.clamDigItem -> {
                    val clamDiggerIntent = Intent(requireActivity(), ClamDiggerActivity::class.java)
                    clamDiggerIntent.putExtra("isSubscribedToNoAds", noAdsListener!!.isSubscribedToNoAds().toString())
                    startActivity(clamDiggerIntent)
                    requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
                    return true
                }
                R.id.clearNumberItem -> {
                    clearSceneNumbers()
                    return true
                }
                R.id.help -> {
                    DaldaLix.openUri(requireActivity(),
                            if (script!!.type == Script.ScriptTypes.MARKDOWN)
                                requireActivity().getString(R.string.uri_commonmark_help)
                            else
                                requireActivity().getString(R.string.uri_syntax))
                    requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
                    return true
                }
                R.id.newItem -> {
                    if (script!!.isModified) {
                        showUnsavedChangesDialog(ReasonsForShowUnsavedChangesDialog.HIT_NEW_SCREENPLAY_BUTTON)
                    } else showNewScreenplayDialog(ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON)
                    return true
                }
                R.id.redoItem -> {
                    redo()
                    // The menu item is refreshed after each step, so it turns off at the end of
                    // the history.
                    redoItem!!.isEnabled = undoRedo.canRedo()
                    return true
                }
                R.id.renumberItem -> {
                    renumberScenes()
                    return true
                }
                R.id.saveHistoryItem -> {
                    val saveHistoryIntent = Intent(requireActivity(), DSBackupActivity::class.java)
                    saveHistoryIntent.putExtra("isSubscribedToNoAds", noAdsListener!!.isSubscribedToNoAds().toString())
                    startActivity(saveHistoryIntent)
                    requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
                    return true
                }
                R.id.searchItem -> {
                    showFindReplaceDialog()
                    return true
                }
                R.id.undoItem -> {
                    undo()
                    undoItem!!.isEnabled = undoRedo.canUndo()
                    return true
                }
            }
        } catch (e: Exception) {
            return false
        }

        return false
    }

    override fun onPause() {
        DaldaLixApplication.pauseAdView(adViewEdit)
        adViewEdit.c()

        // Auto-save: store a backup of the script, then save it.
        if (preferences?.getBoolean("autoSave", true) == true &&
                (script != null && (
                script!!.type == Script.ScriptTypes.FOUNTAIN ||
                script!!.type == Script.ScriptTypes.MARKDOWN)) &&
                script!!.isModified &&
                !suppressAutoSave) {
            // The backup is written before saveScript, so a copy exists even when the save fails.
            backupHelper!!.saveBackup(database, script, 0)
            if (!saveScript())
                Log.e("DaldaLix/SEF", "Error saving onPause!")

        }
        // Runs on every pause, whether or not the auto-save above ran.
        saveRescueBackup()
        if (progressDialog != null)
            progressDialog!!.dismiss()

        undoRedo.clearHistory(2)

        if (soundPool != null)
            soundPool!!.release()

        // loadingJob lives in the companion, so cancelling it here stops a load started by any
        // instance.
        if (loadingJob != null)
            loadingJob!!.cancel()
        loadingJob = null

        super.onPause()
    }

    private fun loadScriptFromUri(uri: Uri?, reason: ReasonsForChooseNewScreenplayNameDialog) {
        // A URI whose file name is empty is treated like a missing URI: the user is asked for a
        // new screenplay name instead.
        if (uri != null && "" != script!!.getFileName(uri)) {
            script!!.uri = uri
            script!!.isWritable(uri)
            backupHelper!!.saveBackup(database, script, 1)

            if (saveScript()) {
                editText.visibility = View.VISIBLE
                scriptEditBinding!!.editorContainer.visibility = View.VISIBLE
                scriptEditBinding!!.placeholderView.visibility = View.GONE
                // The finishing dialog appears only when replacing a bad current URI, and only for
                // FOUNTAIN scripts.
                if (reason == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD && script!!.type == Script.ScriptTypes.FOUNTAIN)
                    showFinishingDialog()
                editText.hint = requireContext().getString(R.string.newScriptHelpHint)
                scriptEditBinding!!.actionButton.isEnabled = true
                requireActivity().invalidateOptionsMenu()
                requireActivity().title = script!!.getFileName(script!!.uri)

                val settingsEditor = preferences!!.edit()
                settingsEditor.putString("lastFileUri", script!!.uri.toString())
                // The listener is detached around the commit, so writing lastFileUri does not fire
                // preferenceListener. commit writes synchronously before it is reattached.
                preferences!!.unregisterOnSharedPreferenceChangeListener(preferenceListener)
                settingsEditor.commit()
                preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
            }
        } else showNewScreenplayDialog(reason)
    }


    companion object {
        var onLoadedListener: OnLoadedListener? = null
        var onNewIntentListener: OnNewIntentCameInListener? = null
        var noAdsListener: OnIsSubscribedToNoAdsListener? = null
        var hashNeededListener: OnHashNeededListener? = null
        var handler: Handler? = null
        var loadingJob: Job? = null

        // Sounds!
        val soundFileNames = arrayOf(
                "type1.mp3",
                "type2.mp3",
                "type3.mp3",
                "type4.mp3",
                "space1.mp3",
                "space2.mp3",
                "ding.mp3")

        enum class ReasonsForShowUnsavedChangesDialog {
            HIT_NEW_SCREENPLAY_BUTTON,
            CREATED_ACTIVITY,
            CREATED_ACTIVITY_WITH_BAD_URI,
        }

        enum class ReasonsForChooseNewScreenplayNameDialog {
            HIT_NEW_SCREENPLAY_BUTTON,
            USER_WANTS_TO_SAVE_AS_NEW_NAME,
            CREATED_ACTIVITY_WITH_NO_BAD_URI,
            CURRENT_FILE_URI_BAD,
        }
    }
}
