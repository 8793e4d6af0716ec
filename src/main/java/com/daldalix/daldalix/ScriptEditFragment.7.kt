package com.daldalix.daldalix

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.backup.DSBackupHelper
import com.daldalix.daldalix.databinding.FindreplaceBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.regex.Matcher
import kotlinx.coroutines.Job
import kotlinx.parcelize.Parcelize

import unnamed.ScriptDialogButtons
import unnamed.ScriptDialogFactory
import unnamed.ScriptStyleHelper
import unnamed.ScriptHistoryTracker
import unnamed.ScriptFormatHelper
import unnamed.ScriptSelectionHelper
import unnamed.ScriptAutoSaveHelper
import unnamed.ScriptParcelWriter
import unnamed.ScriptExportHelper

@Parcelize
class ScriptEditFragment : Fragment(), TextWatcher, Parcelable {
    lateinit var editText: DSMultiAutoCompleteTextView
    var shareItem: MenuItem? = null
    var saveItem: MenuItem? = null
    var exportItem: MenuItem? = null
    var extraItem: MenuItem? = null
    var saveButton: ImageButton? = null
    var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    var matcher: Matcher? = null
    var memoryClass = 0
    var rootView: View? = null
    var helpHintSpan: SpannableString? = null
    var styledText: SpannableString? = null
    var preferences: SharedPreferences? = null
    var backupHelper: DSBackupHelper? = null
    var database: SQLiteDatabase? = null
    var showBackupToasts = false
    var seekTracking = false
    var isTablet = false
    var autoStyling = false
    var toggleState = false
    var editCount = 0
    var script: Script? = null
    var countEdits = false
    var lastSearch: String? = null
    var lastReplace: String? = null
    var matchCase = false
    var wrapAround = false
    var editorMode = 0
    fun showFindReplaceDialog() {
        val findreplaceBinding = FindreplaceBinding.inflate(layoutInflater, null, false)
        val alertDialogBuilder = MaterialAlertDialogBuilder(requireActivity(), 0)

        findreplaceBinding.searchField.setText(lastSearch)
        findreplaceBinding.replaceField.setText(lastReplace)
        findreplaceBinding.matchCaseCheckBox.isChecked = matchCase
        findreplaceBinding.wrapAroundCheckBox.isChecked = wrapAround
        findreplaceBinding.optionsRow.visibility = View.VISIBLE
        alertDialogBuilder.n(findreplaceBinding.root)
        alertDialogBuilder.l(getString(R.string.button_find), ScriptHistoryTracker(this, findreplaceBinding, 0))
        // Replace, Replace and Find, and Replace All are offered only while text is selected
        // (start before end); Find is always offered.
        if (editText.selectionStart < editText.selectionEnd) {
            findreplaceBinding.replaceRow.visibility = View.VISIBLE
            alertDialogBuilder.j(R.string.button_replaceAndFind, ScriptHistoryTracker(this, findreplaceBinding, 1))
            alertDialogBuilder.i(getString(R.string.button_replace_all), ScriptHistoryTracker(this, findreplaceBinding, 2))
        } else {
            findreplaceBinding.replaceRow.visibility = View.GONE
        }
        val dialog = alertDialogBuilder.a()
        findreplaceBinding.searchField.requestFocus()
        findreplaceBinding.searchField.setOnEditorActionListener(ScriptStyleHelper(dialog, this, findreplaceBinding, 0))
        findreplaceBinding.replaceField.setOnEditorActionListener(ScriptStyleHelper(dialog, this, findreplaceBinding, 1))

        // Window attributes are set after create and before show, while the window exists but is
        // not yet displayed.
        dialog.window!!.attributes.gravity = Gravity.TOP
        // Both fields start fully selected, so typing replaces the previous search or replace
        // text.
        findreplaceBinding.searchField.setSelection(0, findreplaceBinding.searchField.length())
        findreplaceBinding.replaceField.setSelection(0, findreplaceBinding.replaceField.length())
        dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
        dialog.show()
    }
    private class OnViewCreatedSeekBarListener(private val fragment: ScriptEditFragment) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Zoom multiplier never drops below 100: progress 5 gives 100, progress 25 gives 250.
            fragment.editText.pViewMultiplier = if (progress <= 10) 100 else progress * 10
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // Tracking counts only while pixel view is on; dragging then marks the script
            // modified, and the relayout waits until the drag ends.
            if (fragment.editText.pixelView) {
                fragment.seekTracking = true
                fragment.script!!.isModified = true
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (fragment.seekTracking) {
                fragment.editText.requestLayout()
                fragment.seekTracking = false
            }
        }

        init {
            fragment.editText.setOnPixelViewListener(object : DSMultiAutoCompleteTextView.OnPixelViewListener {
                override fun onPixelView(i: Int, s: Boolean) {
                    // Setting progress from code also calls onProgressChanged, so the pixel view
                    // callback updates the multiplier as well as the bar.
                    scriptEditBinding!!.seekBar.progress = i
                }

                override fun onPVChanged(s: Boolean) {}
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        editText = view.findViewById(R.id.scriptEditTextView)
        // memoryClass is the per-app heap limit in megabytes.
        memoryClass = (requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        // With readAgain false, XML defaults are applied only once and never reset values the user
        // has changed.
        PreferenceManager.setDefaultValues(requireActivity().applicationContext, R.xml.basic_prefs, false)
        preferenceListener = ScriptSelectionHelper(this, 1)
        // SharedPreferences keeps change listeners only weakly, so the listener must also stay
        // referenced in preferenceListener or it can be collected and stop firing.
        if (preferences != null) preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
        scriptEditBinding!!.seekBar.setOnSeekBarChangeListener(OnViewCreatedSeekBarListener(this))
        // The seek bar starts disabled.
        scriptEditBinding!!.seekBar.isEnabled = false
        scriptEditBinding!!.firstFab.setOnClickListener(ScriptAutoSaveHelper(this, 2))
        scriptEditBinding!!.secondFab.setOnClickListener(ScriptAutoSaveHelper(this, 3))
        scriptEditBinding!!.thirdFab.setOnClickListener(ScriptAutoSaveHelper(this, 4))
        scriptEditBinding!!.fourthFab.setOnClickListener(ScriptAutoSaveHelper(this, 5))
        // Below API 21 the four FABs have their margins cleared to zero.
        if (Build.VERSION.SDK_INT < 21) {
            var layoutParams: ViewGroup.MarginLayoutParams = scriptEditBinding!!.firstFab.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            scriptEditBinding!!.firstFab.layoutParams = layoutParams
            layoutParams = scriptEditBinding!!.secondFab.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            scriptEditBinding!!.secondFab.layoutParams = layoutParams
            layoutParams = scriptEditBinding!!.thirdFab.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            scriptEditBinding!!.thirdFab.layoutParams = layoutParams
            layoutParams = scriptEditBinding!!.fourthFab.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            scriptEditBinding!!.fourthFab.layoutParams = layoutParams
        }
        scriptEditBinding!!.firstButton.setOnClickListener(ScriptAutoSaveHelper(this, 6))
        scriptEditBinding!!.secondButton.setOnClickListener(ScriptAutoSaveHelper(this, 7))
        scriptEditBinding!!.thirdButton.setOnClickListener(ScriptAutoSaveHelper(this, 8))
        scriptEditBinding!!.fourthButton.setOnClickListener(ScriptAutoSaveHelper(this, 9))

        //get root view for listener
        rootView = requireActivity().window.decorView.findViewById(android.R.id.content)
        rootView!!.viewTreeObserver.addOnGlobalLayoutListener(ScriptDialogFactory(this))
        if (Build.VERSION.SDK_INT < 23) {
            try {
                // A single try covers every word, so the first failure skips the rest and is only
                // logged. Frequency 255 ranks a word above those given 100; the third argument is
                // an optional shortcut.
                addWordToUserDictionary("INTERIOR", 100, "INT.")
                addWordToUserDictionary("EXTERIOR", 100, "EXT.")
                addWordToUserDictionary("ESTABLISHING", 100, "EST.")
                addWordToUserDictionary("interior", 100, "int.")
                addWordToUserDictionary("exterior", 100, "ext.")
                addWordToUserDictionary("establishing", 100, "est.")
                addWordToUserDictionary("INT", 255, null)
                addWordToUserDictionary("EXT", 255, null)
                addWordToUserDictionary("EST", 255, null)
                addWordToUserDictionary("INT/EXT", 255, null)
                addWordToUserDictionary("INT./EXT.", 255, null)
                addWordToUserDictionary("I/E", 255, null)
                addWordToUserDictionary("BG", 100, null)
                addWordToUserDictionary("FG", 100, null)
                addWordToUserDictionary("B.G.", 100, null)
                addWordToUserDictionary("V.O", 255, null)
                addWordToUserDictionary("V.O.", 255, null)
                addWordToUserDictionary("V/O", 255, null)
                addWordToUserDictionary("F.G.", 100, null)
                addWordToUserDictionary("int", 255, null)
                addWordToUserDictionary("ext", 255, null)
                addWordToUserDictionary("est", 255, null)
                addWordToUserDictionary("SFX", 100, null)
                addWordToUserDictionary("CU", 100, null)
                addWordToUserDictionary("MOS", 100, null)
                addWordToUserDictionary("M.O.S.", 100, null)
                addWordToUserDictionary("CONTINUED", 100, "CONT'D")
                addWordToUserDictionary("SFX", 100, null)
                addWordToUserDictionary("S.F.X.", 100, null)
                addWordToUserDictionary("OUTRO", 100, null)
                addWordToUserDictionary("INTRO", 100, null)
                addWordToUserDictionary("dialogue", 100, null)
            } catch (e: Exception) {
                Log.e("DaldaLix/SEF", getString(R.string.error_adding_screenplay_words))
            }
        }
        isTablet = resources.getBoolean(R.bool.device_type_is_tablet)

        //set up optional to hide bottom bar in settings, defaults to showing it
        if (preferences!!.getBoolean("hideBottomBar", false)) scriptEditBinding!!.bottomBar.visibility = View.GONE else scriptEditBinding!!.bottomBar.visibility = View.VISIBLE
        autoStyling = preferences!!.getBoolean("autostyling", false)
        lastSearch = preferences!!.getString("lastsearch", "")
        lastReplace = preferences!!.getString("lastreplace", "")
        matchCase = preferences!!.getBoolean("matchCase", false)
        // wrapAround defaults to true; the other search options default to false or empty.
        wrapAround = preferences!!.getBoolean("wrapAround", true)
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and above, 8 tells autofill to ignore this view and its descendants.
            editText.importantForAutofill = 8
        }
        editText.setOnKeyListener(ScriptParcelWriter(this))
        editText.setOnClickListener(ScriptAutoSaveHelper(this, 1))
        editText.setOnTouchListener(ScriptExportHelper(this, 0))

        // A restored instance reapplies editor settings and clears isModified, so restoring does
        // not count as an unsaved edit.
        if (savedInstanceState != null) {
            updateEditorSettings()
            editText.requestFocus()
            script?.isModified = false
        }

        //store the current edit font size if no preference for it exists yet
        if (preferences != null && !preferences!!.contains("editfontsize")) {
            val editor = preferences!!.edit()
            editor.putString("editfontsize", "$editFontSize" + "f")
            editor.apply()
        }
        // onLoadedListener must be set before the view is created, or this throws.
        onLoadedListener!!.onLoaded()
    }

    fun saveRescueBackup() {
        // A rescue backup is written only when edits are counted, the script is Fountain or
        // Markdown, and it is modified. editCount then restarts at 0.
        if (script != null && countEdits) {
            if (script!!.type == Script.ScriptTypes.FOUNTAIN || script!!.type == Script.ScriptTypes.MARKDOWN) {
                if (script!!.isModified) {
                    backupHelper!!.backupScript(database, script, 2)
                    if (showBackupToasts) showMessage(getString(R.string.toastInternalRescueBackupUpdated), 0)
                    editCount = 0
                }
            }
        }
    }

    fun saveScript(): Boolean {
        // The save button stays disabled until a branch below re-enables it. A failed save returns
        // early with it still disabled when saveButton or script is null.
        if (saveButton != null) saveButton!!.isEnabled = false
        val s = script
        // Negative codes and any value other than 1 are access errors; only 1 permits writing.
        // showFileError queries access again rather than reusing this result.
        when (s!!.checkUriAccess(script!!.uri)) {
            -4, -3, -2, -1 -> {
                if (saveButton == null || script == null) {
                    return false
                }
                saveItem!!.isEnabled = true
                saveButton!!.isEnabled = true
                showFileError(s.checkUriAccess(s.uri))
            }
            // On success the script is no longer modified and editCount resets to 0.
            1 ->                 if (s!!.saveToUri(s!!.uri, s!!.text)) {
                    if (saveButton != null) saveButton!!.isEnabled = true
                    s!!.isModified = false
                    editCount = 0
                    // A non-null saveItem is taken to mean saveButton, shareItem and exportItem
                    // are set too, since they are dereferenced without checks.
                    if (saveItem != null) {
                        saveItem!!.isEnabled = false
                        saveButton!!.animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.fadeout)
                        saveButton!!.animate().start()
                        saveButton!!.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_menu_save))
                        shareItem!!.isVisible = true
                        shareItem!!.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_menu_share)
                        exportItem!!.isEnabled = true
                    }
                    showMessage(String.format(getString(R.string.toast_saved), s!!.getFileName(s.uri)), 2)
                    // For a locked script the hash listener is told only after the file is
                    // written; it must be non-null here.
                    if (s!!.isLocked) {
                        hashNeededListener!!.onHashNeeded()
                    }
                    return true
                } else {
                    val uri = script!!.uri
                    val defaultMsg = String.format(resources.getString(R.string.couldNotBeSavedMore),*arrayOf<Any>(uri.toString()))
                    // URIs from the Chromebook external-file provider get an extra explanation
                    // appended; every other URI gets an empty string.
                    val moreMsg = if (uri.toString().contains("org.chromium.arc.chromecontentprovider/externalfile")) resources.getString(R.string.couldNotBeSavedMoreChromebook) else ""
                    val message = ScriptFormatHelper.concat(defaultMsg, moreMsg)
                    // FROM_HTML_MODE_LEGACY exists only from API 24; older versions use the
                    // one-argument form.
                    val errorMsgHtml: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml(message)
                    }
                    val alertDialogBuilder = MaterialAlertDialogBuilder(requireActivity(), 0)
                    // The error cannot be dismissed by tapping outside it; only OK closes it.
                    alertDialogBuilder.setCancelable(false)
                    alertDialogBuilder.setTitle(resources.getString(R.string.error_saving))
                    alertDialogBuilder.setMessage(SpannableString.valueOf(errorMsgHtml))
                    alertDialogBuilder.l(resources.getString(android.R.string.ok), ScriptDialogButtons.INSTANCE)
                    val dialog = alertDialogBuilder.a()
                    dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
                    dialog.show()
                    // The message TextView exists only after show(), so link handling is attached
                    // afterwards to make links in the HTML message clickable.
                    val text = dialog.findViewById<View>(android.R.id.message) as TextView
                    text.movementMethod = LinkMovementMethod.getInstance()
                    showMessage(getString(R.string.toast_unabletosavescreenplay), 4)
                }
            else -> {
                if (saveItem == null || saveButton == null || script == null) {
                    return false
                }
                saveItem!!.isEnabled = true
                saveButton!!.isEnabled = true
                showFileError(s.checkUriAccess(s.uri))
            }
        }
        // Every failure path ends here with false.
        return false
    }

    /**
     * These members are shared by every instance of the fragment, so setting one replaces it for
     * all instances.
     */
    companion object {
        var onLoadedListener: OnLoadedListener? = null

        var hashNeededListener: OnHashNeededListener? = null
        var handler: Handler? = null
        var loadingJob: Job? = null
    }

    interface OnLoadedListener { //notified once the edit view has been set up
        fun onLoaded()
    }

    interface OnHashNeededListener { //notified after a locked script has been saved
        fun onHashNeeded()
    }
}
