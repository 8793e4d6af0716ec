package com.daldalix.daldalix

import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.daldalix.daldalix.backup.DSBackupHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlin.math.abs
import kotlinx.parcelize.Parcelize
import unnamed.FileErrorClickListener
import unnamed.StartActivityResultCallback
import unnamed.UnsavedChangesDialogClickListener

@Parcelize
class ScriptEditFragment(
    private var pendingDialogReason: Companion.ReasonsForChooseNewScreenplayNameDialog? = null,
    private val autoEnter: ArrayList<String> = arrayListOf(),
    private var isInitialized: Boolean = false,
    private var isLoading: Boolean = false,
    private var isSearching: Boolean = false,
    private var isReplacing: Boolean = false,
    private var autoStyling: Boolean = false,
    private var isRestoring: Boolean = false,
    private var savedSelectionStart: Int = 0,
    private var savedSelectionEnd: Int = 0,
    private var editCount: Int = 0,
    var script: Script? = null,
    private var countEdits: Boolean = false,
    private var lastSearch: String? = null,
    private var lastReplace: String? = null,
    private var comment: Boolean = false,
    private var previewing: Boolean = false,
    private var isFullscreen: Boolean = false,
    private var scrollPosition: Int = 0
) : Fragment(), TextWatcher, Parcelable {

    lateinit var editText: DSMultiAutoCompleteTextView
    var preferences: SharedPreferences? = null

    lateinit var undoRedo: TextViewUndoRedo
    private var highlightedText: SpannableString? = null
    private var titleSpan: SpannableString? = null
    private var helpHintSpan: SpannableString? = null
    private var styledText: SpannableString? = null

    var backupHelper: DSBackupHelper? = null
    private var database: SQLiteDatabase? = null
    private var memoryClass = 0
    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment reaches STARTED.
     */
    private var activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), StartActivityResultCallback(this, 0)
    )
    private var rootView: View? = null
    /**
     * One pool id per entry of soundFileNames, in the same order, so the indices used in
     * onTextChanged line up with the file list.
     */
    private val soundIds = IntArray(soundFileNames.size)
    private var soundPool: SoundPool? = null
    private var adapter: ArrayAdapter<String>? = null
    private var saveButton: ImageButton? = null
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    companion object {
        @JvmField
        var hashNeededListener: OnHashNeededListener? = null

        @JvmField
        var handler2: Handler? = null

        @JvmField
        val soundFileNames = arrayOf(
            "type1.mp3",
            "type2.mp3",
            "type3.mp3",
            "type4.mp3",
            "space1.mp3",
            "space2.mp3",
            "ding.mp3"
        )
    }

    /**
     * Text height is estimated as lineCount times lineHeight. When less than one screen would
     * remain after a full page, this snaps to the end instead; e.g. height 500, scrollY 1000, text
     * 1800: 2000 > 1800, so it scrolls to 1300.
     */
    private fun pageDown() {
        val scrollView = scriptEditBinding.scrollView
        val lineHeight = editText.lineHeight
        val textHeight = editText.lineCount * lineHeight
        val scrollY = scrollView.scrollY
        if (scrollView.height * 2 + scrollY > textHeight) {
            scrollView.smoothScrollTo(
                scrollView.scrollX, textHeight - scrollView.height
            )
        } else scrollView.scrollBy(0, scrollView.height)
    }

    /**
     * Clamps at the top, so a page up never asks for a negative scroll position.
     */
    private fun pageUp() {
        val scrollView = scriptEditBinding.scrollView
        val scrollY = scrollView.scrollY
        if (scrollY - scrollView.height < 0) scrollView.smoothScrollTo(scrollView.scrollX, 0) else scrollView.scrollBy(
            0, -scrollView.height
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        loadAds()
        updateEditorSettings()
    }

    override fun onLowMemory() {
        // Drops all undo history and keeps at most two entries afterwards to free memory.
        undoRedo.clear()
        undoRedo.limitHistory(2)
        showMessage(getString(R.string.toast_lowmem), Toast.LENGTH_LONG)
        super.onLowMemory()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val typing = preferences!!.getInt("typewriterVolume", 0)
        if (isLoading) {
        } else if (typing != 0) {
            // ignore any editing impact from loading a script
            // else if, if not silenced
            val c: Char
            // Only insertions use the typed character. Deletions and same-length replacements fall
            // back to a space, so they play a space sound.
            c = if (count > before) s[start] else ' '
            val soundResource: Int
            // The stored volume is in tenths; e.g. 5 gives 0.5f on both channels.
            val volume = typing.toFloat() / 10
            // Indices 4 and 5 are the two space sounds, the last entry is the ding for a newline,
            // and 0 to 3 are the typing sounds.
            if (c == ' ') soundResource = soundIds[4 + (Math.random() * 2).toInt()] else if (c == '\n') soundResource =
                soundIds[soundFileNames.size - 1] else soundResource =
                soundIds[(Math.random() * 4).toInt()]
            soundPool!!.play(soundResource, volume, volume, 1, 0, 1.0f)
        }
        if (countEdits) {
            // Counts only the net change in length, so replacing three characters with three
            // others adds nothing.
            editCount += abs(before - count)
        }
        if (count == 1 && s[start] == '\n') {
            // add a hint for a new character to be suggested
            // HINT this if clause is only for NEW lines
            val value = editText.text.toString()
            val position = editText.selectionEnd
            if (adapter == null) updateSuggestions()
            if (position == editText.selectionStart && position > 1) {
                // Starts two back to skip the newline just typed, then walks back to the previous
                // newline or to index 0.
                var i = position - 2
                while (i > 0 && value[i] != '\n') {
                    i--
                }
                // The candidate still holds the surrounding newlines before trimming, so a line
                // needs a few visible characters to pass this length check.
                if (position - i > 4 && adapter != null) {
                    var candidate = value.substring(i, position)
                    if (isValidFileName(candidate)) {
                        candidate = candidate.trim { it <= ' ' }
                        if (candidate.startsWith("@")) {
                            candidate = candidate.trim { it <= ' ' }
                        } else {
                            // Names starting with @ keep their case; all others are stored
                            // upper-cased.
                            candidate = candidate.uppercase(Locale.ROOT).trim { it <= ' ' }
                        }
                        adapter!!.add(candidate)
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
        if (autoStyling) {
            if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
                try {  // we want to begin at some point BEFORE the beginning of the edit and
                    // and style until we reach a character
                    if (count != 1 || s[start] == '*' || s[start] == '[' || s[start] == ']' || s[start] == '_') {
                        var o = start
                        // Each pass covers one whole line touched by the edit, from the previous
                        // newline to the next one; o++ steps past that newline to the following
                        // line.
                        while (o <= start + count) {
                            var i = o - 1
                            while (i > 0 && editText.text[i] != '\n') {
                                i--
                            }
                            // When o is 0, i starts at -1 and the loop above never runs, so it is
                            // clamped here.
                            if (i < 0) i = 0
                            while (o < editText.text.length && editText.text[o] != '\n') {
                                o++
                            }
                            for (span in editText.text.getSpans(
                                i, o, CharacterStyle::class.java
                            )) {
                                editText.text.removeSpan(span)
                            }
                            setSelectionDeferred(i, o)
                            o++
                        }
                    }
                } catch (e: IndexOutOfBoundsException) {
                    Log.e("DaldaLix/SEF", "Error styling", e)
                }
            }
        }
    }

    fun showUnsavedChangesDialog(unsavedChangesState: Companion.ReasonsForShowUnsavedChangesDialog?) {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(getString(R.string.dialog_unsaved_changes))
        builder.setMessage(getString(R.string.dialog_save_your_changes))
        builder.setPositiveButton(
            getString(R.string.button_save), UnsavedChangesDialogClickListener(
                this,
                unsavedChangesState
            )
        )
        builder.setNegativeButton(
            getString(R.string.button_abandon), UnsavedChangesDialogClickListener(
                unsavedChangesState,
                this
            )
        )
        val dialog = builder.create()
        dialog.show()
    }

    fun setScriptUri(scriptUri: Uri?) {
        // A null URI or one with no file name sends the user to the new screenplay dialog instead.
        if (scriptUri == null || "" == script!!.getFileName(scriptUri)
        ) {
            showNewScreenplayDialog(
                Companion.ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON
            )
            return
        }

        script!!.apply {
            setUri(scriptUri)
            isWritable(scriptUri)
            // The text is cleared before saveScript, so the new file is written empty after the
            // previous script is backed up.
            text = ""
        }
        editText.setText("")
        updateEditorSettings()
        updateUndoRedoMenuItems()
        backupHelper!!.backup(database, script, 1)
        if (!saveScript()) return
        val hint = when (script!!.type) {
            Script.ScriptTypes.MARKDOWN -> getString(R.string.empty_markdown)
            else -> resources.getString(R.string.newScriptHelpHint)
        }
        editText.hint = hint
        editText.visibility = View.VISIBLE
        scriptEditBinding.scrollView.visibility = View.VISIBLE
        scriptEditBinding.hintView.visibility = View.GONE
        scriptEditBinding.actionButton.isEnabled = true
        requireActivity().invalidateOptionsMenu()
        val activity = requireActivity()
        activity.title = script!!.getFileName(script!!.uri)
        val editor = preferences!!.edit()
        editor.putString("lastFileUri", script!!.uri.toString())
        // Unregistering around the write keeps preferenceListener from reacting to this
        // lastFileUri change.
        preferences!!.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        editor.commit() // synchronously so we can changed the listener safely
        preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
        script!!.resetElements()
        updateSuggestions()
        undoRedo.clear()
    }

    fun showFileError(i: Int) {
        showMessage(getString(R.string.ErrorFile), Toast.LENGTH_LONG)
        var msg: String
        // -1 means URI not found, -2 a security error and -3 an I/O error; any other code shows
        // the generic message.
        msg = when (i) {
            -1 -> getString(R.string.ErrorURINotFoundMessage)
            -2 -> getString(R.string.ErrorSecurityErrorMessage)
            -3 -> getString(R.string.ErrorIOErrorMessage)
            else -> getString(R.string.ErrorUnknownError)
        }
        msg += "\n\n" + getString(R.string.tried_to_access) + ": " + script!!.uri
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.ErrorWeHaveAProblemMessage)
        builder.setMessage(msg)
        builder.setPositiveButton(
            getString(R.string.screenplaySaveAs), FileErrorClickListener(
                this,
                2
            )
        )
        builder.setNegativeButton(
            getString(R.string.button_cancel), FileErrorClickListener(
                this,
                3
            )
        )
        builder.create().show()
        // A rescue backup is taken every time a file error is shown, whichever button is later
        // chosen.
        saveRescueBackup()
    }
}
