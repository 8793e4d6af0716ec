/*
 * Runs the screenplay editor, an autocomplete text view. Its TextWatcher callbacks mark the shared
 * Script modified, play typing sounds, count edits toward rescue backups, collect suggestions and
 * restyle lines, and the options menu and save button follow that state. Saving goes through
 * saveScript, which checks access with checkUriAccess and then writes the script text. An unusable
 * location leads to showNewScreenplayDialog, and saveToUri dispatches a chosen URI by reason.
 * Exports, FDX import and scene renumbering run as CoroutinesAsyncTask subclasses that share
 * progressDialog. onCreateView and onViewCreated must run before most methods, because they set
 * binding, editText, undoRedo and preferences.
 */
package com.daldalix.daldalix

import android.app.ActivityManager
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.graphics.Typeface
import android.media.SoundPool
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.UserDictionary
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.Selection
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.ShareActionProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.MenuItemCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewbinding.ViewBindings
import com.daldalix.daldalix.backup.DSBackupActivity
import com.daldalix.daldalix.backup.DSBackupHelper
import com.daldalix.daldalix.compare.ScriptCompareActivity
import com.daldalix.daldalix.databinding.FindreplaceBinding
import com.daldalix.daldalix.databinding.NewscreenplaydialogBinding
import com.daldalix.daldalix.databinding.ScripteditviewBinding
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.regex.Matcher
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import unnamed.DelegatingCallback
import unnamed.DialogActionListener
import unnamed.EditFragmentClickListener
import unnamed.FindReplaceClickListener
import unnamed.FindReplaceEditorActionListener
import unnamed.OverwriteClickListener
import unnamed.SaveScreenplayClickListener
import unnamed.ScreenplayNameDialogClickListener
import unnamed.ScriptEditLongClickListener
import unnamed.ScriptRevertRunnable
import unnamed.SelectionKeyListener
import unnamed.SettingsChangeListener
import unnamed.StringAndMathHelpers
import unnamed.ToolbarLayoutListener
import unnamed.TouchListener
import unnamed.UnsavedChangesDialogClickListener
import unnamed.HighlightRunnable

/**
 * Edit screenplay text
 *
 * Holds the editable screenplay text and runs the export, conversion and
 * scene renumbering tasks for it.
 */
@Parcelize
class ScriptEditFragment(
    var pendingDialogReason: Companion.ReasonsForChooseNewScreenplayNameDialog? = null,
    private val autoEnterList: ArrayList<String> = arrayListOf(),
    private var isInitialized: Boolean = false,
    var isLoading: Boolean = false,
    private var isSearching: Boolean = false,
    private var isReplacing: Boolean = false,
    var autoStyling: Boolean = false,
    private var isRestoring: Boolean = false,
    private var savedSelectionStart: Int = 0,
    private var savedSelectionEnd: Int = 0,
    var editCount: Int = 0,
    @set:JvmName("assignScript") var script: Script? = null,
    var countEdits: Boolean = false,
    var lastSearch: String? = null,
    var lastReplace: String? = null,
    private var comment: Boolean = false,
    private var previewing: Boolean = false,
    private var isFullscreen: Boolean = false,
    private var scrollPosition: Int = 0
) : Fragment(), TextWatcher, Parcelable {

    /**
     * Interface definition for a callback to be invoked when the script has loaded.
     */
    interface OnLoadedListener {
        /**
         * Called when the script has been loaded.
         */
        fun onEditorLoaded()
    }

    /**
     * Interface definition for a callback to be invoked when a new Intent comes in.
     */
    interface OnNewIntentCameInListener {
        /**
         * Called when a new Intent has come in.
         */
        fun onNewIntentCameIn()
    }

    /**
     * Interface definition for a callback to be invoked when we need to know if the user has paid for
     * No Ads.
     */
    interface OnIsSubscribedToNoAdsListener {
        /**
         * Called when the owner of this fragment needs to know if we are paid up for No Ads.
         * true if subscribed to No Ads
         */
        val isSubscribedToNoAds: Boolean
    }

    /**
     * Interface definition for a callback to be invoked when a hash is needed.
     */
    interface OnHashNeededListener {
        /**
         * Called when a hash is needed.
         */
        fun onHashNeeded()
    }

    /**
     * Set in onCreateView and cleared in onDestroyView. The many binding!! uses assume a call made
     * between those two points.
     */
    var binding: ScripteditviewBinding? = null
    /**
     * Built by hand in onCreateView from the name dialog layout. Every in-app name dialog that
     * showNewScreenplayDialog opens reuses it.
     */
    private var newScreenplayBinding: NewscreenplaydialogBinding? = null
    /**
     * Created anew in onResume and released in onPause and onDestroy. onTextChanged plays the
     * sounds loaded into it.
     */
    private var soundPool: SoundPool? = null
    /**
     * loadAds fills it with the native ad in adViewEditLayout, and onDestroy destroys that ad.
     */
    private val adManager = AdManager()
    /**
     * Autocomplete source that updateSuggestions builds over autoEnterList. It stays null until
     * the first build, which onTextChanged triggers on the first new line if nothing else has.
     */
    var adapter: ArrayAdapter<String>? = null
    /**
     * Assigned at the start of onViewCreated. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var editText: DSMultiAutoCompleteTextView
    /**
     * These menu items are cached by onCreateOptionsMenu and refreshed by onPrepareOptionsMenu.
     * They all stay null until the menu is first built.
     */
    var shareItem: MenuItem? = null
    var saveItem: MenuItem? = null
    var newItem: MenuItem? = null
    var undoItem: MenuItem? = null
    var redoItem: MenuItem? = null
    var findItem: MenuItem? = null
    var sceneNumberingItem: MenuItem? = null
    var renumberItem: MenuItem? = null
    var clearNumberItem: MenuItem? = null
    var saveHistoryItem: MenuItem? = null
    var clamDigItem: MenuItem? = null
    var saveButton: ImageButton? = null
    /**
     * Its history limit follows the lifecycle: memoryClass in onResume, 2 in onPause and
     * onLowMemory, and 0 after showFinishingDialog until the next resume.
     */
    lateinit var undoRedo: TextViewUndoRedo
    /**
     * Kept so it can be unregistered around lastFileUri writes and registered again.
     * SharedPreferences holds listeners only weakly, so this field also keeps it alive.
     */
    var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Shared by the export, conversion and renumber paths. Whichever task finishes dismisses it
     * and sets it back to null.
     */
    var progressDialog: Dialog? = null
    var matcher: Matcher? = null
    /**
     * The app's heap size class in megabytes, from ActivityManager. It is reused as the undo
     * history limit.
     */
    var memoryClass = 0
    var rootView: View? = null
    private var highlightedText: SpannableString? = null
    private var titleSpan: SpannableString? = null
    private var helpHintSpan: SpannableString? = null
    private var styledText: SpannableString? = null
    var preferences: SharedPreferences? = null
    /**
     * The helper and its writable database are opened in onResume. Backups of type 0 are written
     * by onPause, type 1 when the script gets a new location, and type 2 by rescue backups.
     */
    var backupHelper: DSBackupHelper? = null
    var database: SQLiteDatabase? = null
    /**
     * Filled in onResume and read in turn by startAdTriggerThread.
     */
    lateinit var bannerMessages: Array<String>
    /**
     * When true, each rescue backup also shows a toast with the save icon.
     */
    var showBackupToasts = false
    /**
     * Set from a resource bool in onViewCreated. It chooses the tablet or phone wording in the
     * name dialog.
     */
    var isTablet = false
    /**
     * The find options are restored from preferences in onViewCreated and preset as the find
     * dialog's checkboxes.
     */
    var matchCase = false
    var wrapAround = false
    var editorMode = 0
    // When false, onPause skips the auto-save.
    var saveOnPause = true
    var isDirty = false
    /**
     * True while a finger is on the seek bar, so EditScrollListener does not report the position
     * as well.
     */
    var isUserScrolling = false
    // Fields that nothing reads (or, for scriptUriBad, only writes)
    private var textLength = 0
    private var titleSpannable: SpannableString? = null
    private var messageSpannable: SpannableString? = null
    private var hintSpannable: SpannableString? = null
    private var labelSpannable: SpannableString? = null
    private var textChanged = false
    private var soundsEnabled = false
    private var keyboardVisible = false
    private var loading = false
    private var findVisible = false
    private var replaceVisible = false
    private var scriptUriBad = false
    private var editorFlag: Boolean = false
    private var viewFlag: Boolean = false
    private var imeSuggestionsDefault: Boolean = false
    var extraItem: MenuItem? = null
    var seekTracking = false
    var toggleState = false
    private var savedSelection = 0
    // Selection extension: shiftPressed is the lock, selectionStart/End the range remembered last.
    var shiftPressed = false
    var selectionStart = 0
    var selectionEnd = 0
    /**
     * There is one sound ID slot per entry in soundFileNames, at the same index.
     */
    private val soundIds = IntArray(soundFileNames.size)
    /**
     * Registered while the fragment is being constructed, before it reaches STARTED, as
     * registerForActivityResult requires. showNewScreenplayDialog launches it and onDestroy
     * unregisters it.
     */
    private var activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), DelegatingCallback(3, this)
    )

    // region CLASS FUNCTIONS

    /**
     * Override for Fragment.onHiddenChanged(ScriptEdit hidden). This method does things when the
     * Fragment hides and when it shows again.
     *
     * @param hidden   true if this ScriptEdit is hidden, false if it is shown
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) { // the fragment is shown
            // Hide the soft keyboard
            if ((this.context != null)) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, 0)
            }
        }
    }

    /**
     * Takes the URI picked or typed for the script and the reason a name was asked for. It checks
     * the name, settles the extension, may ask before overwriting, then hands over to the setter,
     * loader or exporter that matches the reason.
     */
    fun saveToUri(uri: Uri?, reason: ReasonsForChooseNewScreenplayNameDialog) {
        // strip white space, and if there's nothing after that, show the dialog
        val fileNameFull: CharSequence = script!!.getFileName(uri!!)
        val len = fileNameFull.length
        var st = 0
        var end = len - 1
        var startTrimming = true
        var c: Char
        // Trims characters up to ' ' from both ends: st walks past the leading ones, then end
        // walks back over the trailing ones. For "  a.fountain " (13 characters), st stops at 2
        // and end at 11, giving "a.fountain".
        while (st <= end) {
            c = if (!startTrimming) fileNameFull[end] else fileNameFull[st]
            if (c > ' ') {
                if (!startTrimming) break else startTrimming = false
            }
            else if (startTrimming) st++ else end--
        }
        val shortFileName = fileNameFull.subSequence(st, end + 1).toString()
        // A name made only of blanks cannot be used, so the name dialog opens again with the same
        // reason.
        if ("" == shortFileName) {
            showNewScreenplayDialog(reason)
            return
        }
        var extension = ".fountain"
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
            extension = ".fdx"
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
            extension = ".html"
        }
        // The else pairs only with the Markdown test. For every other reason, a current name such
        // as draft.md or draft.md (2) therefore makes the extension .md.
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
            extension = ".md"
        } else {
            if (uri != null) {
                val realName = script!!.getFileName(uri)
                val locale = Locale.ROOT
                val currentName = realName.lowercase(locale)
                if (Regex(".*\\.md( \\([0-9]+\\))*$").matches(currentName)) {
                    extension = ".md"
                }
            }
        }

        val fileName = script!!.getFileName(uri)
        val locale = Locale.ROOT
        val currentName = fileName.lowercase(locale)
        var finalUri: Uri = uri
        // add the extension to a local file uri if it is missing
        if ((!currentName.endsWith(extension)) && ("file" == finalUri.scheme)) {
            finalUri = Uri.parse(finalUri.toString() + extension)
        }
        val app = requireActivity().application as DaldaLixApplication

        // Only non-subscribers get the overwrite question. When checkUriAccess returns 1 the
        // method stops here, and the dialog's buttons decide what happens next.
        if (!app.isSubscribedToNoAds()) {
            if (script!!.checkUriAccess(finalUri) == 1) { // the file already exists
                val infoSaveDialog = MaterialAlertDialogBuilder(requireActivity())
                infoSaveDialog.setTitle(script!!.getFileName(finalUri) + " " + getString(R.string.dialog_exists))
                infoSaveDialog.setMessage(getString(R.string.dialog_overwrite_this_file))
                val finalUriRef = Ref.ObjectRef<Uri>()
                finalUriRef.element = finalUri
                infoSaveDialog.setPositiveButton(getString(R.string.button_overwrite), OverwriteClickListener(reason, this, finalUri, finalUriRef))
                infoSaveDialog.setNegativeButton(getString(R.string.button_cancel), DialogActionListener(this, 1, reason))
                infoSaveDialog.show()
                return
            }
        }
        // if we got this far, then the save should be allowed to continue
        if (reason == ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON) {
            setScriptUri(finalUri)
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD) {
            val finalName = script!!.getFileName(finalUri).lowercase(Locale.getDefault())
            if (Regex(".*\\.md( \\([0-9]+\\))*$").matches(finalName)) {
                applyScriptUri(finalUri, reason)
            } else {
                loadScriptFromUri(finalUri, reason)
            }
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FOUNTAIN) {
            loadScriptFromUri(finalUri, reason)
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
            saveAsFdx(finalUri)
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
            saveAsHtml(finalUri)
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
            applyScriptUri(finalUri, reason)
        }
    }

    /**
     * Suggests a name taken from the current file, or myScreenplay, and adds the reason's
     * extension when missing; with no file and SAVE_AS_FDX this gives myScreenplay.fdx.
     * Subscribers then get the system create-document picker, and everyone else gets the in-app
     * name dialog.
     */
    fun showNewScreenplayDialog(reason: ReasonsForChooseNewScreenplayNameDialog?) {
        // !== compares identity, so only the Uri.EMPTY instance itself counts as having no file.
        val currentFileName: String? = if (script!!.uri !== Uri.EMPTY) script!!.getFileName(script!!.uri) else null

        var newFileName = currentFileName
        if (newFileName == null || "" == newFileName) {
            newFileName = "myScreenplay"
        }
        var extension = ".fountain"
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
            extension = ".fdx"
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
            extension = ".html"
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
            extension = ".md"
        } else {
            val locale = Locale.getDefault()
            val currentName = newFileName.lowercase(locale)
            if (Regex(".*\\.md( \\([0-9]+\\))*$").matches(currentName)) {
                extension = ".md"
            }
        }
        if (!newFileName.endsWith(extension)) {
            newFileName += extension
        }
        val app = requireActivity().application as DaldaLixApplication

        if (app.isSubscribedToNoAds()) {
            // Build the intent to launch a file picker
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
                intent.type = "text/fdx"
            }
            else if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
                intent.type = "text/html"
            }
            else if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
                intent.type = "text/markdown"
            }
            else {
                intent.type = "text/fountain"
            }
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
            intent.putExtra(Intent.EXTRA_TITLE, newFileName)

            // EXTRA_INITIAL_URI needs API 26. On older versions the picker opens wherever it
            // chooses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // try to open in Documents, then Downloads, then the device root folder
                try {
                    val uri = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS))
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri.uri)
                } catch (e: Exception) { // fall back to downloads
                    try {
                        val uri = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri.uri)
                    } catch (e2: Exception) { // fall back to device root folder
                        try {
                            val uri = DocumentFile.fromFile(Environment.getExternalStorageDirectory())
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri.uri)
                        } catch (e3: Exception) { // give up
                            Log.e("DaldaLix/SEF", getString(R.string.error), e3)
                        }
                    }
                }
            }
            // The reason is stored before launch because the picker answers later, after this
            // method has returned.
            pendingDialogReason = reason
            scriptUriBad = true
            activityLauncher.launch(intent)
            requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
        }
        else { // if the user HAS NOT purchased No Ads, then do all this
            val dialogBuilder = MaterialAlertDialogBuilder(requireActivity())

            val tab = if (isTablet) getString(R.string.tablet) else getString(R.string.phone)
            // The message names the external storage directory, so the user sees where the file
            // will be written.
            newScreenplayBinding!!.smallText.text = getString(R.string.the_file_will_be_saved) +
                    " " + tab + getString(R.string.local_storage) + " " + Environment.getExternalStorageDirectory().absolutePath + '/'
            val screenplayName = newScreenplayBinding!!.screenplayname
            if (reason == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD) {
                screenplayName.setText(newFileName)
            }
            // The dialog view is reused, and a view that already has a parent cannot be added
            // again. It is therefore removed from the previous dialog first.
            if (newScreenplayBinding!!.root.parent != null) {
                (newScreenplayBinding!!.root.parent as ViewGroup).removeView(newScreenplayBinding!!.root)
            }
            dialogBuilder.setView(newScreenplayBinding!!.root)
            dialogBuilder.setPositiveButton(R.string.create, SaveScreenplayClickListener(this, screenplayName, reason!!))
            screenplayName.hint = screenplayName.hint

            // When the current location is unusable, the dialog has no cancel button and cannot be
            // dismissed, so a name must be given.
            if (reason != ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD) {
                dialogBuilder.setNegativeButton(android.R.string.cancel, null)
            }
            else {
                dialogBuilder.setCancelable(false)
            }
            // The dialog appears only when external storage is mounted. Otherwise a kind 4
            // greenToast, red text on white, asks the user to check storage.
            if ((Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())) {
                dialogBuilder.setIcon(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_menu_save_red))
                dialogBuilder.setTitle(R.string.createNewScreenplay)
                if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX || reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML
                    || reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FOUNTAIN || reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN
                ) {
                    dialogBuilder.setTitle(R.string.screenplaySaveAs)
                }
                dialogBuilder.show()
            } else {
                Log.e("DaldaLix/SEF", getString(R.string.error_local_storage_not_available))
                greenToast(getString(R.string.toast_makesurelocalstorageisavail), 4)
            }
        }
    }

    /**
     * Lists the export formats for the script's type, with a separate item array and listener mode
     * for Fountain and for Markdown. For any other type no title or items are set before show.
     */
    fun showSaveAsDialog() {
        val saveAsDialog = MaterialAlertDialogBuilder(requireActivity())
        if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
            saveAsDialog.setTitle(getString(R.string.screenplaySaveAs))
            saveAsDialog.setItems(R.array.saveFiletypes_array, ScreenplayNameDialogClickListener(this, 2))
        }
        else if (script!!.type == Script.ScriptTypes.MARKDOWN) {
            saveAsDialog.setTitle(getString(R.string.screenplaySaveAs))
            saveAsDialog.setItems(R.array.saveMarkdownFiletypes_array, ScreenplayNameDialogClickListener(this, 3))
        }
        saveAsDialog.show()
    }

    /**
     * The host hands over the script it shares with the Read tab; the editor shows its text.
     */
    fun setScript(newScript: Script?) {
        script = newScript
        // Without a view there is no editor to fill yet, so only the reference is stored. onResume
        // loads the text into an empty editor later.
        if (binding != null && newScript != null) {
            ScriptRevertRunnable(this, 0).run()
            updateEditorSettings()
        }
    }

    /**
     * Starts a new screenplay: the name dialog, or the system picker for subscribers.
     */
    fun newScript() {
        showNewScreenplayDialog(ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON)
    }

    /**
     * The Read tab's load-error dialog: "new file" starts a new screenplay.
     */
    fun onViewerPrimaryAction() = newScript()

    /**
     * The Read tab's load-error dialog: "recover backup" opens the save history.
     */
    fun onViewerSecondaryAction() {
        val saveHistoryIntent = Intent(requireActivity(), DSBackupActivity::class.java)
        // The subscription flag travels as a string extra. noAdsListener must already have been
        // set by onAttach.
        saveHistoryIntent.putExtra("isSubscribedToNoAds", noAdsListener!!.isSubscribedToNoAds.toString())
        startActivity(saveHistoryIntent)
    }

    /**
     * After a find or replace from the dialog, the editor gets the focus back.
     */
    fun finishFind() {
        editText.requestFocus()
    }

    /**
     * True only while this fragment's menu is marked visible and the editor view is shown.
     * onResume hides the editor for script types it cannot edit.
     */
    fun isKeyboardWanted() = isMenuVisible && editText.visibility == View.VISIBLE

    fun showKeyboard() {
        editText.requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT is a request the input method may decline.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Called by the host after the Read tab loaded or rendered the shared script: a text the
     * editor does not show yet (another file) is loaded into it, and the undo and redo items
     * follow.
     */
    fun refreshMenu() {
        // Comparing the texts keeps setScript from running when the editor already shows the
        // script.
        if (binding != null && script != null && editText.text.toString() != script!!.text) setScript(script)
        updateUndoRedoMenuItems()
    }

    // endregion

    /**
     * Checks whether the current script's file can be written where it is. If not, asks for a new
     * screenplay name.
     * @return true if the location is usable
     */
    fun isCurrentFileUriValid(): Boolean {
        // The write check uses the caller's pid and uid from Binder. A denial opens the name
        // dialog at once.
        if (requireActivity().checkUriPermission(script!!.uri,
                null,
                                                 null,
                                                 Binder.getCallingPid(),
                                                 Binder.getCallingUid(),
                                                 Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            == PackageManager.PERMISSION_DENIED) {

            showNewScreenplayDialog(ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD)
            return false
        }
        // A script kept in the app's internal cache folder skips the block below and reaches the
        // dialog at the end, so that folder is never accepted as its location.
        val uriPathInCacheFolder =
            script!!.uri.path!!.startsWith(requireActivity().cacheDir.toString())
        if (!uriPathInCacheFolder) {
            var uri = script!!.uri
            // Documents from the external storage provider are checked by their file path
            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && uri.scheme == ContentResolver.SCHEME_CONTENT
                && uri.authority == "com.android.externalstorage.documents") {
                val cursor = requireActivity().contentResolver.query(uri, null, null, null, null)
                if (cursor != null) {
                    cursor.moveToFirst()
                    val docId = cursor.getString(0)
                    val split = docId.split(":")
                    uri = Uri.parse("file://${Environment.getExternalStorageDirectory()}/${split[1]}")
                    cursor.close()
                }
            }

            var uriPathInOtherAppFolder: Boolean
            if (uri.scheme == "file") {
                val externalCacheDir = requireActivity().externalCacheDir
                val externalFilesDir = requireActivity().getExternalFilesDir(null)
                val uriPathInExternalCacheFolder = externalCacheDir != null
                    && uri.path!!.startsWith(externalCacheDir.absolutePath)
                val uriPathInExternalFilesFolder = externalFilesDir != null
                    && uri.path!!.startsWith(externalFilesDir.absolutePath)
                // A file counts as being in another app's folder when it lies under
                // <storage>/Android but outside this app's external cache and files folders. For
                // example, <storage>/Android/data/other.app/x.fountain is refused.
                uriPathInOtherAppFolder =
                    uri.path!!.startsWith(Environment.getExternalStorageDirectory().absolutePath + "/Android")
                        && !uriPathInExternalCacheFolder
                        && !uriPathInExternalFilesFolder

                // The per-volume folder lists also cover secondary storage, so this app's folders
                // on other volumes are accepted too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (requireActivity().externalCacheDirs.isNotEmpty()) {
                        for (folder in requireActivity().externalCacheDirs) {
                            if (uri.path!!.startsWith(folder.absolutePath)) {
                                uriPathInOtherAppFolder = false
                            }
                        }
                    }
                    if (requireActivity().getExternalFilesDirs(null).isNotEmpty()) {
                        for (folder in requireActivity().getExternalFilesDirs(null)) {
                            if (uri.path!!.startsWith(folder.absolutePath)) {
                                uriPathInOtherAppFolder = false
                            }
                        }
                    }
                }
            } else {
                // Non-file schemes pass at this point, once the permission check above has
                // succeeded.
                uriPathInOtherAppFolder = false
            }
            if (!uriPathInOtherAppFolder) {
                return true
            }
        }

        showNewScreenplayDialog(ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD)
        return false
    }

    /**
     * Shows a quick message with the provided text, with an icon if the toast's own layout can be
     * used on this android API.
     * @param message Text to show in the message
     * @param kindOfMessage When value <= 1, this is an older toast notification (0 with the save
     *               icon and a long duration). Otherwise it's a snackbar.
     */
    fun greenToast(message: String, kindOfMessage: Int) {
        if (kindOfMessage <= 1) {
            val inflater = requireActivity().layoutInflater
            var layout = inflater.inflate(R.layout.toastlayout,
                                          requireActivity().findViewById<ViewGroup>(R.id.toastlayout))
            val toast: Toast = Toast(requireActivity())
            var tv = layout.findViewById<TextView>(R.id.message)
            var iconView = layout.findViewById<ImageView>(R.id.greenToastIcon)
            if (kindOfMessage != 0) {
                iconView.setImageResource(R.mipmap.ic_launcher)
                toast.duration = Toast.LENGTH_SHORT
            } else {
                iconView.setImageResource(R.drawable.ic_menu_save)
                toast.duration = Toast.LENGTH_LONG
            }

            // From API 30, custom toast views are deprecated and are not shown from the
            // background. Only the plain text is set there, and the inflated icon and gravity go
            // unused.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                tv.text = message
                toast.view = layout
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -40)
            } else {
                toast.setText(message)
            }
            toast.show()
        } else {
            var textColor = Color.WHITE
            var backgroundColor: Int
            var snackbarLength: Int
            // Snackbar kinds: 2 is short, with floating_action_button-colored text on white. 3 and
            // any kind above 4 are long, with white text on that color. 4 is long, with red text
            // on white, for errors.
            if (kindOfMessage != 2) {
                if (kindOfMessage == 3) {
                    textColor = Color.WHITE
                    backgroundColor = ContextCompat.getColor(requireContext(), R.color.floating_action_button)
                    snackbarLength = Snackbar.LENGTH_LONG
                } else if (kindOfMessage == 4) {
                    textColor = Color.RED
                    backgroundColor = Color.WHITE
                    snackbarLength = Snackbar.LENGTH_LONG
                } else {
                    backgroundColor = ContextCompat.getColor(requireContext(), R.color.floating_action_button)
                    snackbarLength = Snackbar.LENGTH_LONG
                }
            } else {
                textColor = ContextCompat.getColor(requireContext(), R.color.floating_action_button)
                backgroundColor = Color.WHITE
                snackbarLength = Snackbar.LENGTH_SHORT
            }
            // The snackbar attaches to the activity's content view rather than to the editor.
            var snackbar = Snackbar.make(requireActivity().findViewById<View>(android.R.id.content), message,
                                         snackbarLength)

            snackbar.setTextColor(textColor)
            snackbar.setBackgroundTint(backgroundColor)

            val callback = object : BaseTransientBottomBar.BaseCallback<Snackbar>() {}
            snackbar.addCallback(callback)
            snackbar.show()
        }
    }

    /**
     * Rebuilds the autocomplete suggestions from the transitions and the script's elements.
     */
    fun updateSuggestions() {
        // Only Fountain scripts get suggestions. For other types the list and the adapter stay as
        // they were.
        if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
            autoEnterList.clear()
            autoEnterList.add("CUT TO:")
            autoEnterList.add("FADE TO:")
            autoEnterList.add("JUMP CUT TO:")
            autoEnterList.add("MATCH CUT TO:")
            autoEnterList.add("WIPE TO:")
            autoEnterList.add("DISSOLVE TO:")
            autoEnterList.add("SMASH CUT TO:")
            autoEnterList.add(">FADE TO BLACK.")
            autoEnterList.add(">CUT TO BLACK.")

            // Elements of type 3 or 12 are added upper-cased and trimmed, and elements of type 1
            // trimmed. Duplicates are skipped regardless of case, so "John" is not added when
            // "JOHN" is already listed.
            for (element in script!!.elements) {
                if (element.type == 3
                    || element.type == 12) {

                    if (!containsIgnoreCase(autoEnterList, element.text.trim { it <= ' ' })) {
                        autoEnterList.add(element.text
                                              .uppercase(Locale.ROOT)
                                              .trim { it <= ' ' })
                    }
                }
                if (element.type == 1) {
                    var heading = element.text.trim { it <= ' ' }
                    // Text that changes when trimmed gets the "@" prefix
                    if (!element.text.equals(heading, ignoreCase = true)) {
                        heading = "@$heading"
                    }
                    if (!containsIgnoreCase(autoEnterList, heading)) {
                        autoEnterList.add(heading)
                    }
                }
            }
            try {
                adapter = ArrayAdapter(requireActivity().baseContext,
                                       R.layout.suggestion_textview,
                                       autoEnterList)
                // The getscriptsuggests preference, on by default, decides whether the adapter is
                // attached. The list is rebuilt either way.
                if (preferences!!.getBoolean("getscriptsuggests", true)) {
                    editText.setAdapter(adapter)
                } else {
                    editText.setAdapter<ArrayAdapter<String>>(null)
                }
                editText.setTokenizer(NewLineTokenizer())
            } catch (e: Exception) {
                if (context != null) {
                    Log.e("DaldaLix/SEF", getString(R.string.error), e)
                }
                editText.setAdapter<ArrayAdapter<String>>(null)
            }
            // A threshold of 2 makes the dropdown wait for two typed characters of the current
            // token.
            editText.threshold = 2
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // retainInstance keeps this instance across configuration changes, so script and
        // autoEnterList survive rotation. Only the view is rebuilt, and onConfigurationChanged
        // just reloads ads and settings.
        retainInstance = true
        setHasOptionsMenu(true)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit_menu, menu)
        shareItem = menu.findItem(R.id.shareItem)
        saveItem = menu.findItem(R.id.saveItem)
        newItem = menu.findItem(R.id.newItem)
        undoItem = menu.findItem(R.id.undoItem)
        redoItem = menu.findItem(R.id.redoItem)
        findItem = menu.findItem(R.id.searchItem)
        renumberItem = menu.findItem(R.id.renumberItem)
        sceneNumberingItem = menu.findItem(R.id.sceneNumberingItem)
        clamDigItem = menu.findItem(R.id.clamDigItem)
        clearNumberItem = menu.findItem(R.id.clearNumberItem)
        saveHistoryItem = menu.findItem(R.id.saveHistoryItem)

        val compareScripts = menu.findItem(R.id.compareScriptItem)

        if (saveItem != null) {
            // The save item uses an ImageButton action view, so its icon and clicks are handled on
            // saveButton and not through onOptionsItemSelected.
            saveButton = saveItem!!.actionView as ImageButton

            // Fountain shows every item. Markdown hides the scene-number tools. Any other type
            // hides editing and saving altogether.
            if (script != null &&
                script?.type == Script.ScriptTypes.FOUNTAIN
            ) {
                saveItem!!.isEnabled = false
                saveItem!!.isVisible = true

                shareItem!!.isVisible = !script!!.isModified
                shareItem!!.isEnabled = !script!!.isModified
                shareItem!!.icon = ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.ic_menu_share,
                )

                newItem!!.isEnabled = true
                newItem!!.isVisible = true
                redoItem!!.isVisible = true
                undoItem!!.isVisible = true

                findItem!!.isVisible = true
                findItem!!.isEnabled = true

                renumberItem!!.isVisible = true
                renumberItem!!.isEnabled = true
                sceneNumberingItem!!.isVisible = true
                sceneNumberingItem!!.isEnabled = true
                clamDigItem!!.isVisible = true
                clamDigItem!!.isEnabled = true
                clearNumberItem!!.isVisible = true
                clearNumberItem!!.isEnabled = true
                saveHistoryItem!!.isVisible = true
                saveHistoryItem!!.isEnabled = true

                compareScripts!!.isEnabled = true
                compareScripts.isVisible = true
            } else if (script != null && script?.type == Script.ScriptTypes.MARKDOWN) {
                saveItem!!.isEnabled = false
                saveItem!!.isVisible = true

                shareItem!!.isVisible = !script!!.isModified
                shareItem!!.isEnabled = !script!!.isModified
                shareItem!!.icon = ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.ic_menu_share,
                )

                newItem!!.isEnabled = true
                newItem!!.isVisible = true
                redoItem!!.isVisible = true
                undoItem!!.isVisible = true

                findItem!!.isVisible = true
                findItem!!.isEnabled = true

                renumberItem!!.isVisible = false
                renumberItem!!.isEnabled = false
                sceneNumberingItem!!.isVisible = false
                sceneNumberingItem!!.isEnabled = false
                clamDigItem!!.isVisible = false
                clamDigItem!!.isEnabled = false
                clearNumberItem!!.isVisible = false
                clearNumberItem!!.isEnabled = false
                saveHistoryItem!!.isVisible = true
                saveHistoryItem!!.isEnabled = true

                compareScripts!!.isEnabled = true
                compareScripts.isVisible = true
            } else {
                // Hides items if script is neither a Fountain nor a Markdown document
                redoItem!!.isVisible = false
                undoItem!!.isVisible = false
                saveItem!!.isVisible = false
                shareItem!!.isVisible = false
                shareItem!!.isEnabled = false
                findItem!!.isVisible = false
                renumberItem!!.isVisible = false
                renumberItem!!.isEnabled = false
                clamDigItem!!.isVisible = false
                clamDigItem!!.isEnabled = false
                sceneNumberingItem!!.isVisible = false
                sceneNumberingItem!!.isEnabled = false
                clearNumberItem!!.isVisible = false
                clearNumberItem!!.isEnabled = false
                saveHistoryItem!!.isVisible = false
                saveHistoryItem!!.isEnabled = false
                compareScripts!!.isEnabled = false
                compareScripts.isVisible = false
            }

            // Four title versions are prepared: grey for an unavailable undo or redo, black for an
            // available one. updateUndoRedoMenuItems swaps them in and treats a null titleSpan as
            // "no menu yet".
            titleSpan = SpannableString(redoItem!!.title)
            highlightedText = SpannableString(redoItem!!.title)
            helpHintSpan = SpannableString(undoItem!!.title)
            styledText = SpannableString(undoItem!!.title)
            highlightedText!!.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.black)),
                0,
                redoItem!!.title.length,
                0,
            )
            titleSpan!!.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        requireActivity(),
                        android.R.color.darker_gray,
                    ),
                ),
                0,
                redoItem!!.title.length,
                0,
            )
            helpHintSpan!!.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.black)),
                0,
                undoItem!!.title.length,
                0,
            )
            styledText!!.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        requireActivity(),
                        android.R.color.darker_gray,
                    ),
                ),
                0,
                undoItem!!.title.length,
                0,
            )
        }
        updateUndoRedoMenuItems()

        // A red save icon marks unsaved changes. Sharing stays hidden until a save makes the file
        // match the editor.
        if (script != null && script!!.isModified) {
            saveButton!!.setImageDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.ic_menu_save_red,
                ),
            )
            shareItem!!.isVisible = false
        } else {
            saveButton!!.setImageDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.ic_menu_save,
                ),
            )
        }

        saveButton!!.setOnLongClickListener(ScriptEditLongClickListener(this))
        saveButton!!.setOnClickListener(EditFragmentClickListener(this, 2))
        saveButton!!.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.transparent,
            ),
        )
        // Padding values are in pixels, not dp.
        saveButton!!.setPadding(24, 8, 24, 8)
    }

    private fun loadAds() {
        if (activity != null) {
            try {
                // The subscription flag is read fresh on each call. Any exception is only logged,
                // and the editor stays usable.
                adManager.loadAd(
                    requireActivity() as AppCompatActivity,
                    binding!!.adViewEditLayout,
                    getString(R.string.ad_unit_sev_native),
                    noAdsListener!!.isSubscribedToNoAds,
                )
            } catch (e: Exception) {
                Log.e("DaldaLix", getString(R.string.error), e)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?,
    ): View {
        // The name dialog's view is inflated and bound by hand here. missingId tracks the child
        // being looked up, so the exception names the one that is absent. The editor layout is
        // inflated and returned only after both children are found.
        val view = inflater.inflate(R.layout.newscreenplaydialog, viewGroup, false)
        var missingId = R.id.screenplayname
        val newScreenplayNameEditView =
            ViewBindings.findChildViewById<AppCompatEditText>(view, R.id.screenplayname)
        if (newScreenplayNameEditView != null) {
            missingId = R.id.smallText
            val smallTextView = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.smallText)
            if (smallTextView != null) {
                newScreenplayBinding = NewscreenplaydialogBinding(
                    view as LinearLayoutCompat,
                    newScreenplayNameEditView,
                    smallTextView,
                )
                binding = ScripteditviewBinding.inflate(inflater, viewGroup, false)
                return binding!!.root
            }
        }
        val idName = view.resources.getResourceName(missingId)
        throw NullPointerException(
            "Missing required view with ID: "
                .plus(idName),
        )
    }

    private fun clearSceneNumbers() {
        if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
            progressDialog = ProgressDialog.show(
                requireActivity(),
                getString(R.string.strip_all_scene_numbers),
                getString(R.string.pd_clearing_scene_numbers),
            )
            // The editor text, not script.text, is split into lines. RenumberScenesTask with
            // omitNumbers true strips the numbers without adding new ones and dismisses
            // progressDialog when done.
            val original = editText.text.toString()
            val lines = original.split("\n").toTypedArray()
            RenumberScenesTask(
                this,
                lines,
                true,
            ).execute()
        }
    }

    override fun afterTextChanged(s: Editable) {
        // While isLoading is set, edits are not copied into the script, but the undo/redo items and
        // the backup check still run.
        if (!isLoading) {
            // Copying the editor text on every change keeps script.text current for saveScript,
            // the backups and the Read tab.
            script?.text = editText.text.toString()
            script?.isLoaded = false
        }
        updateUndoRedoMenuItems()
        if (countEdits) {
            if (script != null && database != null) {
                // A backup is taken only when countEdits is on, a script and a database are
                // present, and editCount has reached 500. The counter then restarts at 0.
                if (editCount >= 500) {
                    backupHelper?.saveScript(database!!, script!!, 2)
                    if (showBackupToasts) {
                        // The toast appears only when showBackupToasts is set, and it shows the count
                        // reached, for example 500.
                        greenToast(
                            String.format(
                                resources.getString(R.string.toastInternalRescue),
                                String.format(Locale.getDefault(), "%d", editCount),
                            ),
                            0,
                        )
                    }
                    editCount = 0
                }
            }
        }
    }

    override fun onDestroy() {
        adManager.destroyNativeAd()

        if (soundPool != null) {
            soundPool!!.release()
        }
        // After unregistering, the launcher delivers no further results to this instance.
        activityLauncher.unregister()
        super.onDestroy()
    }

    /**
     * The editor look from the preferences: font, size and which side the page buttons are on.
     */
    fun updateUi() {
        val prefs = preferences ?: return
        val binding = binding ?: return
        try {
            // The font file name comes from the editfontchoice preference, under assets/fonts. A
            // missing asset throws a RuntimeException, which is logged, and the current typeface
            // stays.
            editText.typeface = Typeface.createFromAsset(requireActivity().assets,
                "fonts/" + prefs.getString("editfontchoice", getString(R.string.pref_defaultEditFont)))
        } catch (e: RuntimeException) {
            Log.e("DaldaLix/SEF", getString(R.string.error), e)
        }
        editText.textSize = getEditFontSize()
        // The leftbuttons preference moves the page up and down buttons to the left side and hides
        // the right-hand pair.
        if (!prefs.getBoolean("leftbuttons", false)) {
            binding.editScrollUpLeft.hide()
            binding.editScrollDownLeft.hide()
            binding.editScrollUp.show()
            binding.editScrollDown.show()
        } else {
            binding.editScrollUpLeft.show()
            binding.editScrollDownLeft.show()
            binding.editScrollUp.hide()
            binding.editScrollDown.hide()
        }
    }

    /**
     * Applies the preferences in three steps: input type from getIMEsuggests, whole-document
     * styling when autostyling has changed, and the suggestion adapter. Each step checks its own
     * conditions, so a call made before the view exists skips the steps that need it.
     */
    fun updateEditorSettings() {
        if (isAdded && context != null && preferences != null && binding != null) {
            requireActivity().runOnUiThread(ScriptRevertRunnable(this, 1))
        }

        var inputType: Int
        if (isAdded && preferences != null && context != null) {
            // With IME suggestions the keyboard may autocorrect. Without them, the AUTO_COMPLETE
            // flag tells it the editor supplies its own completions.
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

        if (isAdded && preferences != null && binding != null) {
            // Check to see whether the autoStyling preference has changed
            // if so, automatically do it or undo it depending on the case.
            when {
                // Runs only when the stored preference differs from autoStyling, so repeated calls
                // do no extra work.
                preferences!!.getBoolean("autostyling", false) != autoStyling -> {
                    // Autostyling changed
                    try {
                        if (preferences!!.getBoolean("autostyling", false) &&
                                script!!.type == Script.ScriptTypes.FOUNTAIN) {
                            // Style the whole thing
                            autoStyling = true
                            // Each line is queued as its own range. For "A\nBC\nD" (length 6), the
                            // loop queues 0–1 and 2–4, and the call after it queues 5–6. The
                            // editor is disabled while queuing and enabled again before the posted
                            // ranges run.
                            editText.isEnabled = false
                            var start = 0
                            var end = editText.text.toString().indexOf('\n')
                            val documentLength = editText.length()

                            while (
                                start >= 0 &&
                                (end < (documentLength - 1)) &&
                                (end != -1)
                            ) {
                                setSelectionDeferred(start, end)

                                start = end + 1
                                end = editText.text.toString().indexOf('\n', start)
                            }

                            setSelectionDeferred(start, documentLength)

                            editText.isEnabled = true


                        } else {
                            // Toss all the offending spans
                            for (s in editText.text.getSpans(0, editText.text.toString().length, CharacterStyle::class.java))
                                editText.text.removeSpan(s)
                            // When the preference is on but the script is not Fountain, this
                            // branch runs too. autoStyling then stays false, and the next call
                            // strips the spans again.
                            autoStyling = false
                        }
                    } catch (ioobe: IndexOutOfBoundsException) {
                        Log.e("DaldaLix/SEF", getString(R.string.error_styling_whole_editor), ioobe)
                    }
                }
            } // when
        }
        // The adapter is attached only for Fountain scripts with getscriptsuggests on, matching
        // updateSuggestions.
        if (adapter != null && preferences != null) {
            if (preferences!!.getBoolean("getscriptsuggests", true) &&
                    script!!.type == Script.ScriptTypes.FOUNTAIN) {
                editText.setAdapter<ArrayAdapter<*>>(adapter)
            } else {
                editText.setAdapter<ArrayAdapter<*>>(null)
            }
        }
    }

    /**
     * Runs before every change, setText calls included, so code that loads text removes this
     * watcher first, as onResume does. Any change unlocks the script, enables saving, turns the
     * save icon red and hides sharing.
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
        // Both bindings are dropped so the old view hierarchy can be freed while the retained
        // instance lives on.
        newScreenplayBinding = null
        binding = null
    }

    /**
     * Reapplies the next edit in the history: its before text at start is replaced with its after
     * text, and the caret goes after it. For an edit at 10 that turned "cat" into "dog", redo
     * replaces 10–13 with "dog" and puts the caret at 13.
     */
    fun redo() {
        val history = undoRedo.editHistory
        // Take the next edit from the history and step forward.
        val redoEdit = if (undoRedo.canRedo() && history.mmPosition < history.mmHistory.size)
            // mmPosition indexes the next edit to redo, and the post-increment leaves it just past
            // that edit.
            history.mmHistory[history.mmPosition++]
        else null

        if (redoEdit != null) {
            val editable = undoRedo.textView.editableText
            val start = redoEdit.start

            // Replace the section being changed with the edit's new text.
            val end = start + redoEdit.before.length
            // isUndoOrRedo is raised only for the duration of the replace.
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
            progressDialog = ProgressDialog.show(requireActivity(),
                    getString(R.string.renumber_scenes),
                    getString(R.string.pd_renumbering_scenes))
            // With omitNumbers false, existing numbers are replaced and each scene heading gets
            // the next number, counting from 1.
            RenumberScenesTask(
                    this,
                    editText.text.toString().split("\n").toTypedArray(),
                    false).execute()
        }
    }

    /**
     * Mirrors redo: the edit's after text is swapped back for its before text. For the cat/dog
     * edit at 10, undo replaces 10–13 with "cat", strips underline spans and puts the caret at 13.
     */
    fun undo() {
        val history = undoRedo.editHistory
        // Step back in the history and take the edit found there.
        val undoEdit = if (undoRedo.canUndo() && history.mmPosition != 0)
            // The pre-decrement moves mmPosition onto the last applied edit before it is read.
            history.mmHistory[--history.mmPosition]
        else null

        if (undoEdit != null) {
            val editable = undoRedo.textView.editableText
            val start = undoEdit.start
            val end = start + undoEdit.after.length
            undoRedo.isUndoOrRedo = true
            editable.replace(start, end, undoEdit.before)
            undoRedo.isUndoOrRedo = false
            for (o in editable.getSpans(0, editable.length, UnderlineSpan::class.java))
                editable.removeSpan(o)
            Selection.setSelection(editable, start + undoEdit.before.length)
        }
    }


    /// Options Menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            // The compare item is handled outside the when. After launching it, the method still
            // reaches the final return false.
            if (item.itemId == R.id.compareScriptItem) {
                val compareScriptIntent = Intent(requireActivity(), ScriptCompareActivity::class.java)
                compareScriptIntent.putExtra("isSubscribedToNoAds", noAdsListener!!.isSubscribedToNoAds.toString())
                startActivity(compareScriptIntent)
                requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
            }
            when (item.itemId) {
                R.id.clamDigItem -> {
                    val clamDiggerIntent = Intent(requireActivity(), ClamDiggerActivity::class.java)
                    clamDiggerIntent.putExtra("isSubscribedToNoAds", noAdsListener!!.isSubscribedToNoAds.toString())
                    startActivity(clamDiggerIntent)
                    requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
                    return true
                }
                R.id.clearNumberItem -> {
                    clearSceneNumbers()
                    return true
                }
                R.id.help -> {
                    DaldaLix.openCustomTab(requireActivity(),
                            if (script!!.type == Script.ScriptTypes.MARKDOWN)
                                requireActivity().getString(R.string.uri_commonmark_help)
                            else
                                requireActivity().getString(R.string.uri_syntax))
                    requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
                    return true
                }
                R.id.newItem -> {
                    // Unsaved changes first raise the save-or-abandon question. Otherwise the name
                    // dialog opens directly.
                    if (script!!.isModified) {
                        showUnsavedChangesDialog(ReasonsForShowUnsavedChangesDialog.HIT_NEW_SCREENPLAY_BUTTON)
                    } else showNewScreenplayDialog(ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON)
                    return true
                }
                R.id.redoItem -> {
                    redo()
                    // Redo and undo refresh only their own item here. afterTextChanged refreshes
                    // both as the text changes.
                    redoItem!!.isEnabled = undoRedo.canRedo()
                    return true
                }
                R.id.renumberItem -> {
                    renumberScenes()
                    return true
                }
                R.id.saveHistoryItem -> {
                    val saveHistoryIntent = Intent(requireActivity(), DSBackupActivity::class.java)
                    saveHistoryIntent.putExtra("isSubscribedToNoAds", noAdsListener!!.isSubscribedToNoAds.toString())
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
            // Any exception from a handler is swallowed and reported as not handled.
            return false
        }

        return false
    }

    override fun onPause() {
        // Auto-save: store a backup of the script, then save it.
        if (preferences?.getBoolean("autoSave", true) == true &&
                (script != null && (
                script!!.type == Script.ScriptTypes.FOUNTAIN ||
                script!!.type == Script.ScriptTypes.MARKDOWN)) &&
                script!!.isModified &&
                saveOnPause) {
            // The type 0 backup is taken before the save attempt, so the text is stored even when
            // saveScript fails and only logs.
            backupHelper!!.saveScript(database, script, 0)
            if (!saveScript())
                Log.e("DaldaLix/SEF", "Error saving onPause!")

        }
        // After a successful save isModified is false, so saveRescueBackup writes only when
        // changes are still unsaved.
        saveRescueBackup()
        if (progressDialog != null)
            progressDialog!!.dismiss()

        // The history limit drops to 2 while paused and returns to memoryClass in onResume.
        undoRedo.setMaxHistorySize(2)

        if (soundPool != null)
            soundPool!!.release()

        // The banner job is cancelled and cleared so that onResume can start a new one.
        if (loadingJob != null)
            loadingJob!!.cancel()
        loadingJob = null

        super.onPause()
    }

    /**
     * Points the script at uri, backs it up and saves it. On success it shows the editor, rebuilds
     * the menu, sets the title and stores lastFileUri. A null URI, or one whose file name is
     * empty, opens the name dialog again instead.
     */
    fun loadScriptFromUri(uri: Uri?, reason: ReasonsForChooseNewScreenplayNameDialog) {
        if (uri != null && "" != script!!.getFileName(uri)) {
            script!!.uri = uri
            script!!.isWritable(uri)
            // The type 1 backup is written before the save, so the text is kept even if writing to
            // the new location fails.
            backupHelper!!.saveScript(database, script, 1)

            if (saveScript()) {
                editText.visibility = View.VISIBLE
                binding!!.scriptEditScrollView.visibility = View.VISIBLE
                binding!!.nonFountain.visibility = View.GONE
                // Only a Fountain script saved after CURRENT_FILE_URI_BAD gets the finishing
                // dialog.
                if (reason == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD && script!!.type == Script.ScriptTypes.FOUNTAIN)
                    showFinishingDialog()
                editText.hint = requireContext().getString(R.string.newScriptHelpHint)
                binding!!.editSeekbar.isEnabled = true
                requireActivity().invalidateOptionsMenu()
                requireActivity().title = script!!.getFileName(script!!.uri)

                val settingsEditor = preferences!!.edit()
                settingsEditor.putString("lastFileUri", script!!.uri.toString())
                // The preference listener is detached around this write. commit is used instead of
                // apply, so the write and its notifications finish before SettingsChangeListener
                // is attached again.
                preferences!!.unregisterOnSharedPreferenceChangeListener(preferenceListener)
                settingsEditor.commit()
                preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
            }
        } else showNewScreenplayDialog(reason)
    }


    /**
     * Runs each time the menu is shown and assumes onCreateOptionsMenu has cached the item fields.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val fount : Script.ScriptTypes = Script.ScriptTypes.FOUNTAIN
        val mark : Script.ScriptTypes = Script.ScriptTypes.MARKDOWN

        shareItem  = menu.findItem(R.id.shareItem)
        saveItem  = menu.findItem(R.id.saveItem)
        // Configure the menu item to share text.


        script?.let {
            val shareThis = it.type == fount || it.type == mark
            renumberItem!!.isEnabled = it.type == fount
            saveHistoryItem!!.isEnabled = it.type == fount
            clamDigItem!!.isEnabled = it.type == fount
            clearNumberItem!!.isEnabled = it.type == fount
            shareItem!!.isVisible = shareThis
            saveItem!!.isVisible = shareThis
            // saveHistoryItem.isEnabled is set twice, and the later shareThis value wins, so it is
            // enabled for Markdown as well as Fountain.
            saveHistoryItem!!.isVisible =  shareThis
            saveHistoryItem!!.isEnabled =  shareThis
            saveItem!!.isEnabled = it.isModified
            shareItem!!.isEnabled = !(it.isModified)
            it.isModified.let {mod ->
                when(mod){
                    true -> {
                        saveButton!!.setImageDrawable(ContextCompat.getDrawable(requireActivity(),
                            R.drawable.ic_menu_save_red))
                        shareItem!!.isVisible = false
                    }
                    else -> saveButton!!.setImageDrawable(ContextCompat.getDrawable(requireActivity(),
                        R.drawable.ic_menu_save))
                }
            }
            it.type?.let { _ ->
                val shareActionProvider =
                    MenuItemCompat.getActionProvider(shareItem!!) as ShareActionProvider

                // Local files are shared through the FileProvider when the application asks for it.
                var contentUri = it.uri
                // With use_provider set, a file: URI is turned into a content URI under the
                // package's .fileprovider authority. A path outside the provider's configured
                // folders makes getUriForFile throw IllegalArgumentException, and the file URI is
                // then shared as it is.
                if (contentUri != null && contentUri.path != null &&
                    "file".equals(contentUri.scheme, ignoreCase = true)
                ) {
                    if (resources.getBoolean(R.bool.use_provider)) {
                        try {
                            val activity = requireActivity()
                            val authority = requireActivity().applicationContext.packageName + ".fileprovider"
                            contentUri = FileProvider.getUriForFile(activity, authority, File(contentUri.encodedPath!!))
                        } catch (e: IllegalArgumentException) {
                            Log.e("DaldaLix/SEF", e.localizedMessage, e)
                        }
                    }
                }

                // Create an ACTION_SEND intent with the script file's URI as an extra stream.
                val sendFileIntent =
                    Intent().setType("text/fountain")
                        .putExtra(Intent.EXTRA_STREAM, contentUri)
                        .putExtra(Intent.EXTRA_TITLE, "rescue.txt")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setAction(Intent.ACTION_SEND)
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read a content URI.
                // NEW_DOCUMENT opens the receiving activity as its own entry in recents.
                sendFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                // Set the ShareActionProvider intent to the send file intent.
                shareActionProvider.setShareIntent(sendFileIntent)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        loadAds()

        soundPool?.run { release() }

        // A new pool with up to 10 streams is built on every resume, because onPause released the
        // old one.
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder().setMaxStreams(10).build()
        } else {
            @Suppress("DEPRECATION")
            SoundPool(10, 1, 0)
        }
        // Each sound file is loaded into the slot with the same index. A failed load leaves that
        // slot as it was.
        for (i in soundIds.indices) {
            try {
                soundIds[i] = soundPool!!.load(requireActivity().resources.assets.openFd(soundFileNames[i]), 1)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // memoryClass was set in onViewCreated. It becomes the undo limit again after onPause
        // lowered it to 2.
        undoRedo.setMaxHistorySize(memoryClass)

        // With no script yet, the host is told at once that the editor is ready.
        if (script == null) {
            onLoadedListener!!.onEditorLoaded()
        }
        script?.let {
            if (it.type != null) {
                when (it.type) {
                    Script.ScriptTypes.FOUNTAIN,
                    Script.ScriptTypes.MARKDOWN -> {
                        // The watcher is removed while text loads, so loading neither marks the
                        // script modified nor counts edits. Text goes only into an empty editor,
                        // so edits kept across a pause survive.
                        editText.removeTextChangedListener(this)
                        if ("" == editText.text.toString()) {
                            editText.setText(it.text)
                            undoRedo.clearHistory()
                        }
                        editText.addTextChangedListener(this)
                        editText.visibility = View.VISIBLE
                        binding!!.scriptEditScrollView.visibility = View.VISIBLE
                        binding!!.nonFountain.visibility = View.GONE
                        binding!!.editSeekbar.isEnabled = true
                        saveButton?.visibility = View.VISIBLE
                    }
                    else -> {
                        // Other types cannot be edited here. The editor is hidden, and the script
                        // is marked unmodified and locked so onPause does not save it. The editing
                        // items are hidden too.
                        binding!!.nonFountain.visibility = View.VISIBLE
                        editText.visibility = View.GONE
                        binding!!.scriptEditScrollView.visibility = View.GONE
                        undoRedo.clearHistory()
                        binding!!.editSeekbar.isEnabled = false
                        it.isModified = false
                        it.isLocked = true
                        if (null != saveItem) {
                            renumberItem!!.isVisible = false
                            saveHistoryItem!!.isVisible = false
                            clamDigItem!!.isVisible = false
                            clearNumberItem!!.isVisible = false
                            redoItem!!.isVisible = false
                            undoItem!!.isVisible = false
                            saveItem!!.isVisible = false
                            shareItem!!.isVisible = false
                            shareItem!!.isEnabled = false
                            findItem!!.isVisible = false
                            findItem!!.isEnabled = false
                            sceneNumberingItem!!.isVisible = false
                            sceneNumberingItem!!.isEnabled = false
                        }
                        saveButton?.visibility = View.GONE
                    }
                }
                updateUndoRedoMenuItems()
            }
        }
        // From here on, edits are counted toward rescue backups.
        countEdits = true
        bannerMessages = resources.getStringArray(R.array.banner_messages)

        // get or create the database, check that a SQLException didn't happen
        if (backupHelper == null) {
            val context: Context = requireActivity().applicationContext
            backupHelper = DSBackupHelper(context)
        }
        try {
            // When the database cannot be opened, the user is told and onDestroyView is called
            // directly, which drops both bindings.
            database = backupHelper!!.writableDatabase
        } catch (e: NullPointerException) {
            Toast.makeText(
                requireActivity(), R.string.sqlite_exception_toast,
                Toast.LENGTH_LONG
            ).show()
            onDestroyView()
        } catch (e: SQLiteException) {
            Toast.makeText(
                requireActivity(), R.string.sqlite_exception_toast,
                Toast.LENGTH_LONG
            ).show()
            onDestroyView()
        }


        // The banner job lives in the companion object, so at most one is started per null check,
        // and only for users without No Ads.
        if (null == loadingJob && !(noAdsListener!!.isSubscribedToNoAds)) {
            loadingJob = GlobalScope.launch(Dispatchers.Default) { startAdTriggerThread(this@ScriptEditFragment) }
        }


        // Stored choices naming the older Courier Prime font files are replaced by
        // CourierPrimeSans-Regular.otf, and so is a missing choice.
        if ("CourierPrime.ttf" == preferences!!.getString("editfontchoice", "CourierPrime-Regular.otf") ||
            "CourierPrimeBold.ttf" == preferences!!.getString("editfontchoice", "CourierPrime-Regular.otf")
        ) {
            val e = preferences!!.edit()
            e.putString("editfontchoice", "CourierPrimeSans-Regular.otf")
            e.apply()
        }
        if (!preferences!!.contains("editfontchoice")) {
            val e = preferences!!.edit()
            e.putString("editfontchoice", "CourierPrimeSans-Regular.otf")
            e.apply()
        }
        memoryClass = (requireActivity().getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager).memoryClass

        // The test device IDs come from resources and apply to every later ad request in the
        // process.
        val testDeviceIds: List<String> = resources.getStringArray(com.daldalix.daldalix.R.array.test_device_ids).toList()
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)

        val adBuilder: AdRequest.Builder = AdRequest.Builder()
        adBuilder.build()

    }

    // Points the script at the chosen URI and saves it; asks for a new name when the URI is unusable.
    fun applyScriptUri(uri: Uri?, reason: ReasonsForChooseNewScreenplayNameDialog) {
        // Like loadScriptFromUri, but it clears the editor hint and shows the finishing dialog
        // only for Markdown scripts. A null URI or an empty file name falls through to the name
        // dialog at the end.
        uri?.let{
            if (script!!.getFileName(it) != "") {
                script!!.uri = uri
                script!!.isWritable(uri)
                backupHelper!!.saveScript(database, script, 1)
                if (saveScript()) {
                    editText.visibility = View.VISIBLE
                    binding!!.scriptEditScrollView.visibility = View.VISIBLE
                    binding!!.nonFountain.visibility = View.GONE
                    when (reason) {
                        ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD ->
                            if (script!!.type == Script.ScriptTypes.MARKDOWN)
                                showFinishingDialog()
                        else -> {  }
                    }
                    editText.hint = ""
                    binding!!.editSeekbar.isEnabled = true
                    requireActivity().invalidateOptionsMenu()
                    requireActivity().title = script!!.getFileName(script!!.uri)
                    val editor = preferences!!.edit()
                    editor.putString("lastFileUri", script!!.uri.toString())
                    preferences!!.unregisterOnSharedPreferenceChangeListener(preferenceListener)
                    editor.commit()
                    preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
                }
                return
            }
        }
        showNewScreenplayDialog(reason)
    }


    /**
     * Opens the find and replace dialog, prefilled with the last search, the last replacement and
     * both options. Each FindReplaceClickListener and FindReplaceEditorActionListener gets the
     * binding and its own mode number.
     */
    fun showFindReplaceDialog() {
        val findreplaceBinding = FindreplaceBinding.inflate(layoutInflater, null, false)
        val alertDialogBuilder = MaterialAlertDialogBuilder(requireActivity(), 0)

        findreplaceBinding.searchText.setText(lastSearch)
        findreplaceBinding.replaceText.setText(lastReplace)
        findreplaceBinding.matchCase.isChecked = matchCase
        findreplaceBinding.wrapAround.isChecked = wrapAround
        findreplaceBinding.searchOptionsBox.visibility = View.VISIBLE
        alertDialogBuilder.setView(findreplaceBinding.root)
        alertDialogBuilder.setPositiveButton(getString(R.string.button_find), FindReplaceClickListener(this, findreplaceBinding, 0))
        // Replacing needs selected text, so the replace field and its two buttons appear only when
        // some text is selected.
        if (editText.selectionStart < editText.selectionEnd) {
            findreplaceBinding.replaceWith.visibility = View.VISIBLE
            alertDialogBuilder.setNeutralButton(R.string.button_replaceAndFind, FindReplaceClickListener(this, findreplaceBinding, 1))
            alertDialogBuilder.setNegativeButton(getString(R.string.button_replace_all), FindReplaceClickListener(this, findreplaceBinding, 2))
        } else {
            findreplaceBinding.replaceWith.visibility = View.GONE
        }
        val dialog = alertDialogBuilder.create()
        findreplaceBinding.searchText.requestFocus()
        findreplaceBinding.searchText.setOnEditorActionListener(FindReplaceEditorActionListener(dialog, this, findreplaceBinding, 0))
        findreplaceBinding.replaceText.setOnEditorActionListener(FindReplaceEditorActionListener(dialog, this, findreplaceBinding, 1))

        dialog.window!!.attributes.gravity = Gravity.TOP
        // Both fields start fully selected, so typing overwrites the previous entry.
        findreplaceBinding.searchText.setSelection(0, findreplaceBinding.searchText.length())
        findreplaceBinding.replaceText.setSelection(0, findreplaceBinding.replaceText.length())
        dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
        dialog.show()
    }
    /**
     * Turns seek bar drags into editor scrolls. progress is a pixel offset, because
     * EditScrollListener sets max to the scrollable height, and the host gets the same position as
     * a fraction. With max 2000 and progress 500, the editor scrolls to 500 and the host receives
     * 0.25.
     */
    private class EditSeekBarListener(private val fragment: ScriptEditFragment) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags scroll the editor and are reported, as a fraction of max.
            if (fromUser) {
                fragment.binding!!.scriptEditScrollView.scrollTo(0, progress)
                (fragment.requireActivity() as DaldaLix).applySeekPosition(progress.toDouble() / seekBar.max, 1)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // The flag stays up for the whole drag, so onScrollStopped does not report as well.
            fragment.isUserScrolling = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            fragment.isUserScrolling = false
        }
    }

    /**
     * Keeps the seek bar on the editor's scroll position and reports where scrolling stopped.
     */
    private inner class EditScrollListener : EditScrollView.OnScrollViewListener, EditScrollView.OnScrollStoppedListener {
        override fun onScrolled(y: Int) {
            binding?.run {
                // max is the scrollable range: a 5000 px text view inside a 1200 px scroll view
                // gives 3800, so progress equals the scroll offset in pixels.
                editSeekbar.max = scriptEditTextView.height - scriptEditScrollView.height
                editSeekbar.progress = y
            }
        }

        override fun onScrollStopped() {
            // While the user drags the seek bar, the seek bar does the reporting. Otherwise the
            // stop position goes to the host as a fraction of max.
            if (isAdded && !isUserScrolling) {
                (requireActivity() as DaldaLix).applySeekPosition(
                    binding!!.scriptEditScrollView.scrollY.toDouble() / binding!!.editSeekbar.max, 1)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // editText and undoRedo are set first because the later steps and other methods use them.
        // Preferences follow; setDefaultValues with false fills in the basic_prefs defaults only
        // the first time it runs.
        editText = view.findViewById(R.id.scriptEditTextView)
        undoRedo = TextViewUndoRedo(editText)
        memoryClass = (requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        PreferenceManager.setDefaultValues(requireActivity().applicationContext, R.xml.basic_prefs, false)
        preferenceListener = SettingsChangeListener(1, this)
        if (preferences != null) preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
        mySeekBarListener = EditSeekBarListener(this)
        binding!!.editSeekbar.setOnSeekBarChangeListener(mySeekBarListener)
        val scrollListener = EditScrollListener()
        binding!!.scriptEditScrollView.setOnScrollViewListener(scrollListener)
        binding!!.scriptEditScrollView.setOnScrollStoppedListener(scrollListener)
        binding!!.editSeekbar.isEnabled = false
        // Each page button gets an EditFragmentClickListener with its own mode number.
        binding!!.editScrollDown.setOnClickListener(EditFragmentClickListener(this, 3))
        binding!!.editScrollUp.setOnClickListener(EditFragmentClickListener(this, 5))
        binding!!.editScrollDownLeft.setOnClickListener(EditFragmentClickListener(this, 6))
        binding!!.editScrollUpLeft.setOnClickListener(EditFragmentClickListener(this, 7))
        // Below API 21 the four page buttons lose their margins.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            var layoutParams: ViewGroup.MarginLayoutParams = binding!!.editScrollDown.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            binding!!.editScrollDown.layoutParams = layoutParams
            layoutParams = binding!!.editScrollUp.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            binding!!.editScrollUp.layoutParams = layoutParams
            layoutParams = binding!!.editScrollDownLeft.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            binding!!.editScrollDownLeft.layoutParams = layoutParams
            layoutParams = binding!!.editScrollUpLeft.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            binding!!.editScrollUpLeft.layoutParams = layoutParams
        }
        binding!!.newScreenplayButton.setOnClickListener(EditFragmentClickListener(this, 0))
        binding!!.daldaLixAdView.setOnClickListener(EditFragmentClickListener(this, 1))
        binding!!.aboutFountainButton.setOnClickListener(EditFragmentClickListener(this, 8))
        binding!!.convertToFountainButton.setOnClickListener(ClickActionListener(1, this))

        //get root view for listener
        rootView = requireActivity().window.decorView.findViewById(android.R.id.content)
        // The global layout listener on the activity's content view is called on every layout pass
        // of the window.
        rootView!!.viewTreeObserver.addOnGlobalLayoutListener(ToolbarLayoutListener(this))
        // From API 23 the user dictionary is open only to input methods and spell checkers, so the
        // screenplay words are added only below that level. addWordToUserDictionary skips words
        // already present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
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
        if (preferences!!.getBoolean("hideBottomBar", false)) binding!!.editBottomBarBackground.visibility = View.GONE else binding!!.editBottomBarBackground.visibility = View.VISIBLE
        // autoStyling starts equal to the preference, so updateEditorSettings does not restyle the
        // whole text straight away.
        autoStyling = preferences!!.getBoolean("autostyling", false)
        lastSearch = preferences!!.getString("lastsearch", "")
        lastReplace = preferences!!.getString("lastreplace", "")
        matchCase = preferences!!.getBoolean("matchCase", false)
        wrapAround = preferences!!.getBoolean("wrapAround", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, autofill ignores this view and its descendants.
            editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        editText.setOnKeyListener(SelectionKeyListener(this))
        editText.setOnClickListener(EditFragmentClickListener(this, 4))
        editText.setOnTouchListener(TouchListener(1, this))

        // After a recreation the settings are applied again and the script is treated as
        // unmodified.
        if (savedInstanceState != null) {
            updateEditorSettings()
            editText.requestFocus()
            script?.isModified = false
        }

        //store the current edit font size if no preference for it exists yet
        if (preferences != null && !preferences!!.contains("editfontsize")) {
            val editor = preferences!!.edit()
            // The value is stored as text with an f suffix, for example "14.0f", which
            // getEditFontSize reads back with toFloat.
            editor.putString("editfontsize", "${getEditFontSize()}" + "f")
            editor.apply()
        }
        // The host is told the editor is ready only after all listeners and settings are in place.
        onLoadedListener!!.onEditorLoaded()
    }

    /**
     * Writes a type 2 backup when edits are counted and the script is Fountain or Markdown with
     * unsaved changes. It then restarts editCount, so afterTextChanged's 500-edit backup counts
     * from here.
     */
    fun saveRescueBackup() {
        if (script != null && countEdits) {
            if (script!!.type == Script.ScriptTypes.FOUNTAIN || script!!.type == Script.ScriptTypes.MARKDOWN) {
                if (script!!.isModified) {
                    backupHelper!!.saveScript(database, script, 2)
                    if (showBackupToasts) greenToast(getString(R.string.toastInternalRescueBackupUpdated), 0)
                    editCount = 0
                }
            }
        }
    }

    /**
     * Writes script.text to script.uri and returns true only when the write succeeds.
     * checkUriAccess picks the path: 1 writes, and every other code shows showFileError. The save
     * button is disabled at the start and enabled again on success and on the access-error paths.
     */
    fun saveScript(): Boolean {
        if (saveButton != null) saveButton!!.isEnabled = false
        val s = script
        when (s!!.checkUriAccess(script!!.uri)) {
            -4, -3, -2, -1 -> {
                if (saveButton == null || script == null) {
                    return false
                }
                saveItem!!.isEnabled = true
                saveButton!!.isEnabled = true
                showFileError(s.checkUriAccess(s.uri))
            }
            // On success the script is marked clean, the edit count restarts, the normal save icon
            // returns and sharing comes back. A locked script then asks the host for a hash.
            1 ->                 if (s!!.saveToUri(s!!.uri, s!!.text)) {
                    if (saveButton != null) saveButton!!.isEnabled = true
                    s!!.isModified = false
                    editCount = 0
                    // A non-null saveItem is taken to mean saveButton, shareItem and saveHistoryItem
                    // are set too, since they are dereferenced without checks.
                    if (saveItem != null) {
                        saveItem!!.isEnabled = false
                        saveButton!!.animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.fadeout)
                        saveButton!!.animate().start()
                        saveButton!!.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_menu_save))
                        shareItem!!.isVisible = true
                        shareItem!!.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_menu_share)
                        saveHistoryItem!!.isEnabled = true
                    }
                    // Kind 2 is the short snackbar with colored text on white.
                    greenToast(String.format(getString(R.string.toast_saved), s!!.getFileName(s.uri)), 2)
                    if (s!!.isLocked) {
                        hashNeededListener!!.onHashNeeded()
                    }
                    return true
                } else {
                    // A failed write shows a blocking dialog whose HTML message may hold links. A
                    // second message is appended when the URI string contains one particular
                    // content provider path.
                    val uri = script!!.uri
                    val defaultMsg = String.format(resources.getString(R.string.couldNotBeSavedMore),*arrayOf<Any>(uri.toString()))
                    val moreMsg = if (uri.toString().contains("org.chromium.arc.chromecontentprovider/externalfile")) resources.getString(R.string.couldNotBeSavedMoreChromebook) else ""
                    val message = StringAndMathHelpers.concatStrings(defaultMsg, moreMsg)
                    val errorMsgHtml: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml(message)
                    }
                    val alertDialogBuilder = MaterialAlertDialogBuilder(requireActivity(), 0)
                    alertDialogBuilder.setCancelable(false)
                    alertDialogBuilder.setTitle(resources.getString(R.string.ErrorWeHaveAProblemMessage))
                    alertDialogBuilder.setMessage(SpannableString.valueOf(errorMsgHtml))
                    alertDialogBuilder.setPositiveButton(resources.getString(android.R.string.ok), null)
                    val dialog = alertDialogBuilder.create()
                    dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
                    dialog.show()
                    // The message view exists only after show, so the link handling is set
                    // afterwards.
                    val text = dialog.findViewById<View>(android.R.id.message) as TextView
                    text.movementMethod = LinkMovementMethod.getInstance()
                    greenToast(getString(R.string.toast_unabletosavescreenplay), 4)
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
        return false
    }


    /**
     * Scrolls one screen down, or to the last screen when less than two screens of text remain.
     * With a height of 1000 and 60 lines of 50 px (3000 total), scrollY 1200 gives 3200 > 3000 and
     * a smooth scroll to 2000. scrollY 500 gives 2500, so it scrolls by 1000 to 1500.
     */
    fun pageDown() {
        val scrollView = binding!!.scriptEditScrollView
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
     * Scrolls one screen up, stopping at the top. With a height of 1000, scrollY 600
     * smooth-scrolls to 0, and scrollY 2500 moves to 1500.
     */
    fun pageUp() {
        val scrollView = binding!!.scriptEditScrollView
        val scrollY = scrollView.scrollY
        if (scrollY - scrollView.height < 0) scrollView.smoothScrollTo(scrollView.scrollX, 0) else scrollView.scrollBy(
            0, -scrollView.height
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The instance is retained, so a configuration change only reloads ads and reapplies
        // settings.
        loadAds()
        updateEditorSettings()
    }

    override fun onLowMemory() {
        // The history is cleared and capped at 2 entries until onResume raises the limit again.
        undoRedo.clearHistory()
        undoRedo.setMaxHistorySize(2)
        greenToast(getString(R.string.toast_lowmem), Toast.LENGTH_LONG)
        super.onLowMemory()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val typing = preferences!!.getInt("typewriterVolume", 0)
        // Nothing sounds while isLoading is set.
        if (isLoading) {
        } else if (typing != 0) {
            // ignore any editing impact from loading a script
            // else if, if not silenced
            val c: Char
            // Deletions, where count is not above before, sound like a space. Volume is the
            // preference divided by 10, so 7 plays at 0.7. A space picks slot 4 or 5 at random, a
            // newline the last slot, and anything else one of slots 0 to 3.
            c = if (count > before) s[start] else ' '
            val soundResource: Int
            val volume = typing.toFloat() / 10
            if (c == ' ') soundResource = soundIds[4 + (Math.random() * 2).toInt()] else if (c == '\n') soundResource =
                soundIds[soundFileNames.size - 1] else soundResource =
                soundIds[(Math.random() * 4).toInt()]
            soundPool!!.play(soundResource, volume, volume, 1, 0, 1.0f)
        }
        if (countEdits) {
            // The count grows by the change in length: typing one character adds 1, replacing 3
            // characters with 5 adds 2, and replacing one with one adds 0.
            editCount += abs(before - count)
        }
        if (count == 1 && s[start] == '\n') {
            // add a hint for a new character to be suggested
            // HINT this if clause is only for NEW lines
            val value = editText.text.toString()
            val position = editText.selectionEnd
            // The adapter is built on the first new line if updateSuggestions has not run yet. For
            // non-Fountain scripts it stays null, and no candidate is collected.
            if (adapter == null) updateSuggestions()
            if (position == editText.selectionStart && position > 1) {
                // i walks back from two before the caret to the previous newline. For "\nJOHN\n"
                // with the caret at 6, i stops at 0, 6 − 0 > 4, and the candidate "\nJOHN\n"
                // passes isValidFileName and is added as "JOHN".
                var i = position - 2
                while (i > 0 && value[i] != '\n') {
                    i--
                }
                if (position - i > 4 && adapter != null) {
                    var candidate = value.substring(i, position)
                    if (isValidFileName(candidate)) {
                        candidate = candidate.trim { it <= ' ' }
                        if (candidate.startsWith("@")) {
                            candidate = candidate.trim { it <= ' ' }
                        } else {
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
                        // For each line the change touches, i goes back to the previous newline
                        // and o forward to the next one. Old spans between them are removed and
                        // the range is queued; o++ steps past the newline, so a multi-line paste
                        // restyles every line up to start + count.
                        while (o <= start + count) {
                            var i = o - 1
                            while (i > 0 && editText.text[i] != '\n') {
                                i--
                            }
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
        // Save and Abandon use UnsavedChangesDialogClickListener constructors that take the same
        // two arguments in opposite order.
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

    /**
     * Starts an empty script at scriptUri: the text is cleared in the script and in the editor, a
     * type 1 backup is stored and the file is saved. If the save fails it returns early, leaving
     * the cleared editor and the old title.
     */
    fun setScriptUri(scriptUri: Uri?) {
        if (scriptUri == null || "" == script!!.getFileName(scriptUri)
        ) {
            showNewScreenplayDialog(
                Companion.ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON
            )
            return
        }

        script!!.apply {
            updateUri(scriptUri)
            isWritable(scriptUri)
            text = ""
        }
        editText.setText("")
        updateEditorSettings()
        updateUndoRedoMenuItems()
        backupHelper!!.saveScript(database, script, 1)
        if (!saveScript()) return
        val hint = when (script!!.type) {
            Script.ScriptTypes.MARKDOWN -> getString(R.string.empty_markdown)
            else -> resources.getString(R.string.newScriptHelpHint)
        }
        editText.hint = hint
        editText.visibility = View.VISIBLE
        binding!!.scriptEditScrollView.visibility = View.VISIBLE
        binding!!.nonFountain.visibility = View.GONE
        binding!!.editSeekbar.isEnabled = true
        requireActivity().invalidateOptionsMenu()
        val activity = requireActivity()
        activity.title = script!!.getFileName(script!!.uri)
        val editor = preferences!!.edit()
        editor.putString("lastFileUri", script!!.uri.toString())
        preferences!!.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        editor.commit() // synchronously so we can changed the listener safely
        preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
        // Elements and suggestions are rebuilt for the empty script. The history is cleared last,
        // so the clearing itself cannot be undone.
        script!!.resetElements()
        updateSuggestions()
        undoRedo.clearHistory()
    }

    fun showFileError(accessCode: Int) {
        greenToast(getString(R.string.ErrorFile), Toast.LENGTH_LONG)
        var msg: String
        // Codes -1, -2 and -3 get their own messages; -4 and anything else get the generic one.
        // The dialog offers Save As or cancel, and a rescue backup is written right away.
        msg = when (accessCode) {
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
            getString(R.string.screenplaySaveAs), ScreenplayNameDialogClickListener(
                this,
                0
            )
        )
        builder.setNegativeButton(
            getString(R.string.button_cancel), ScreenplayNameDialogClickListener(
                this,
                1
            )
        )
        builder.create().show()
        saveRescueBackup()
    }

    fun addWordToUserDictionary(item: String, frequency: Int, shortcut: String?) {
        // The word is added only when the query finds no row holding it. A null cursor is logged,
        // and nothing is added then.
        val cursor = requireActivity().contentResolver.query(
            UserDictionary.Words.CONTENT_URI,
            arrayOf(UserDictionary.Words.WORD),
            "${UserDictionary.Words.WORD} = ?",
            arrayOf(item),
            ""
        )
        if (null == cursor) {
            Log.e(TAG,
                String.format("%s: %s",
                    getString(R.string.error_accessing_user_dictionary_word_was), item)
            )
        } else if (1 > cursor.count) {
            // addWord takes (context, word, frequency, shortcut, locale).
            UserDictionary.Words.addWord(
                requireActivity().baseContext,
                item,
                frequency,
                shortcut,
                Locale.getDefault()
            )
        }
        cursor?.close()
    }

    /**
     * Searches forward from the end of the selection, so repeated finds move on, then selects the
     * match and scrolls to its line. silent suppresses the toasts. Returns false when nothing is
     * found or a NullPointerException occurs.
     */
    fun findInText(query: String, caseSensitive: Boolean, wrapAround: Boolean, silent: Boolean): Boolean {
        return try {
            editText.requestFocus()
            // Search forward from the end of the current selection.
            var index = if (caseSensitive) {
                editText.text.toString().indexOf(query, editText.selectionEnd)
            } else {
                editText.text.toString().lowercase(Locale.ROOT)
                    .indexOf(query.lowercase(Locale.ROOT), editText.selectionEnd)
            }

            // Wrapping searches only the text before the selection end. For "ab cd ab" with "ab"
            // selected at 6–8, the forward search fails and the wrapped search finds index 0.
            if (wrapAround && index == -1 && (editText.selectionEnd > 0)) {
                if (!silent) greenToast(getString(R.string.toast_search_wrapped), 1)

                index = if (caseSensitive) {
                    editText.text.toString().substring(0, editText.selectionEnd)
                        .indexOf(query)
                } else {
                    editText.text.toString().substring(0, editText.selectionEnd)
                        .lowercase(Locale.ROOT)
                        .indexOf(query.lowercase(Locale.ROOT))
                }
            }
            if (index == -1) {
                if (!silent) greenToast(String.format(getString(R.string.toast_no_more), query), 1)
                return false
            }
            if (!silent) greenToast(String.format(getString(R.string.toast_found), query), 1)
            editText.setSelection(index, index + query.length)
            // The editor sits in the scroll view, so that scrolls to the match's line, in pixels.
            editText.layout?.let { binding!!.scriptEditScrollView.scrollTo(0, it.getLineTop(it.getLineForOffset(index))) }
            true
        } catch (e: NullPointerException) {
            greenToast(String.format(getString(R.string.toast_error_searching_for), query), 1)
            false
        }
    }

    fun getEditFontSize(): Float {
        // The size is stored as text. Without a stored value the default follows screen size: 12
        // for small and unknown, 14 for normal, 20 for large and extra large. Java's float parser
        // accepts the trailing f, so "14.0f" reads as 14.0.
        return preferences!!.getString("editfontsize",
            when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> "12.0f"
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> "14.0f"
                Configuration.SCREENLAYOUT_SIZE_LARGE -> "20.0f"
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> "20.0f"
                else -> "12.0f"
            }
        )!!.toFloat()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement all four listener interfaces, or a cast throws
        // ClassCastException. They are stored in the companion object, so every instance uses the
        // host from the latest attach.
        onLoadedListener = context as OnLoadedListener
        onNewIntentListener = context as OnNewIntentCameInListener
        noAdsListener = context as OnIsSubscribedToNoAdsListener
        hashNeededListener = context as OnHashNeededListener
    }

    // Accepts upper-case lines and lines with a heading or cue prefix; new ones are added to autoEnterList.
    fun isValidFileName(name: String): Boolean {
        // emptyMatcher is reset on the untrimmed name. A line passes when its trimmed text is
        // already upper case or starts with int., ext., est. or i/e. in any case, or with @, >, or
        // a dot followed by a letter or digit. It also passes when the scene heading pattern finds
        // a match in it.
        emptyMatcher.reset(name)
        if (name.uppercase(Locale.ROOT).trim { it <= ' ' } != name.trim { it <= ' ' }) {
            if (!name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("int.")
                && !name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("ext.")
                && !name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("est.")
                && !name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("i/e.")
                && !name.trim { it <= ' ' }.startsWith("@")
                && !Regex("^\\.[A-Za-z0-9].*").matches(
                    name.trim { it <= ' ' })
                && !emptyMatcher.find()
                && !name.trim { it <= ' ' }.startsWith(">")
            ) return false
        }
        if (name.endsWith("  ")) return false
        if (containsIgnoreCase(autoEnterList, name.trim { it <= ' ' })) return false
        // Adding here means each line is offered once; a second identical line returns false.
        autoEnterList.add(name.trim { it <= ' ' })
        return true
    }

    fun replaceOccurrence(
        searchTarget: String,
        replaceTarget: String,
        findMatchCase: Boolean,
        findAllOccurrences: Boolean,
        suppressToast: Boolean,
    ): Boolean {
        // Replacing text with itself is refused: exactly equal text, or text equal apart from case
        // when findMatchCase is off.
        if ((findMatchCase && replaceTarget == searchTarget)
            || (!findMatchCase && replaceTarget.equals(searchTarget, ignoreCase = true))
        ) {
            greenToast(
                getString(R.string.toast_youcantreplacetxtwithitself),
                Toast.LENGTH_LONG
            )
        } else {
            // Check if selected text is our target
            if (findMatchCase) {
                // Only the current selection is replaced, and only when it equals searchTarget.
                // findInText then moves to the next match, with findAllOccurrences as its
                // wrapAround. For a selected "Bob", target "bob" and case ignored, the selection
                // becomes "Rob" and the next "bob" is selected.
                if (editText.text.subSequence(
                        editText.selectionStart,
                        editText.selectionEnd
                    ).toString() == searchTarget
                ) {
                    editText.text.replace(
                        editText.selectionStart,
                        editText.selectionEnd,
                        replaceTarget
                    )
                    if (!suppressToast)
                        greenToast(
                            String.format(
                                getString(R.string.changed_to),
                                searchTarget,
                                replaceTarget
                            ), Toast.LENGTH_LONG
                        )
                }
            } else {//! matchCase
                if (editText.text.subSequence(
                        editText.selectionStart,
                        editText.selectionEnd
                    ).toString().equals(
                        searchTarget.lowercase(Locale.ROOT), ignoreCase = true
                    )
                ) {
                    editText.text.replace(
                        editText.selectionStart,
                        editText.selectionEnd,
                        replaceTarget
                    )
                    if (!suppressToast)
                        greenToast(
                            String.format(
                                getString(R.string.changed_to),
                                searchTarget, replaceTarget
                            ) + "!", Toast.LENGTH_LONG
                        )
                }
            }
            // The history changed with the replace, so both menu items are refreshed.
            if (redoItem != null && undoItem != null) {
                redoItem!!.isEnabled = undoRedo.canRedo()
                undoItem!!.isEnabled = undoRedo.canUndo()
            }
            return findInText(
                searchTarget, findMatchCase, findAllOccurrences, suppressToast
            )
        }
        return false
    }

    fun saveAsFdx(importUri: Uri?) {
        @Suppress("SpellCheckingInspection")
        if (null != importUri && "" != script!!.getFileName(importUri)) {
            // The progress dialog is indeterminate and cannot be cancelled. SaveFDXTask dismisses
            // it when it finishes.
            progressDialog = ProgressDialog.show(
                this.requireActivity(),
                getString(R.string.pd_exporting_title),
                String.format(
                    getString(R.string.pd_saving_as_fd_screenplay),
                    script!!.getFileName(importUri)
                ), true, false
            )
            SaveFDXTask(this).execute(importUri)
        } else {
            showNewScreenplayDialog(Companion.ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX)
        }
    }

    /**
     * Exports the screenplay as HTML to the given uri, or asks for a new file name if the uri is unusable.
     */
    fun saveAsHtml(importUri: Uri?) {
        if (null != importUri && "" != script!!.getFileName(importUri)) {
            // Unlike the FDX message, this one shows the whole URI rather than the file name.
            progressDialog = ProgressDialog.show(
                this.requireActivity(),
                getString(R.string.pd_exporting_title),
                String.format(
                    getString(R.string.pd_saving_as_html),
                    importUri
                ), true, false
            )
            SaveHTMLTask(this).execute(importUri)
        } else {
            showNewScreenplayDialog(Companion.ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML)
        }
    }

    fun setSubscribedToNoAds(subscribed: Boolean) {
        if (subscribed) {
            // editorMode is reset only when a banner job was running.
            if (loadingJob != null)
                editorMode = 0
            // The house banner stops for subscribers.
            loadingJob?.cancel()
            loadingJob = null
        }
        loadAds()
    }

    fun setSelectionDeferred(start: Int, end: Int) {
        // Posting runs the styling after the events already queued on editText, such as pending
        // text changes.
        editText.post(HighlightRunnable(this, start, end))
    }

    fun showFinishingDialog() {
        progressDialog = ProgressDialog.show(
            requireActivity(), getString(R.string.pd_almost_done_title),
            getString(R.string.pd_just_finishing_up), true, false
        )
        // The history is cleared and its limit set to 0 until onResume restores memoryClass.
        undoRedo.clearHistory()
        undoRedo.setMaxHistorySize(0)
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        // The dialog closes 300 ms later through editText's message queue.
        editText.postDelayed({ progressDialog?.dismiss() }, 300)
    }


    fun updateUndoRedoMenuItems() {

        // titleSpan is null until onCreateOptionsMenu builds the spans. By then redoItem and
        // undoItem are set as well.
        if (titleSpan == null)
            return

        redoItem!!.isEnabled = undoRedo.canRedo()
        // Unavailable actions get the grey title and available ones the black title.
        redoItem!!.title = if (!undoRedo.canRedo()) {
            titleSpan
        } else
            highlightedText

        undoItem!!.isEnabled = undoRedo.canUndo()
        undoItem!!.title = if (!undoRedo.canUndo()) {
            styledText
        } else
            helpHintSpan
    }

    /**
     * Asynchronously save the script as HTML, with the screen stylesheet embedded
     * in place of the stylesheet links.
     */
    internal class SaveHTMLTask(val fragment: ScriptEditFragment) : CoroutinesAsyncTask<Uri?,Void?,TaskResultHolder?>()
    {

        override suspend fun doInBackground(vararg uris: Uri?): TaskResultHolder?
        {
            val script = fragment.script!!
            val uri = uris[0]!!

            // render fills script.output. The screen stylesheet link pair is then replaced by an
            // inline style element holding css/ScriptCSS.css, so the exported file does not point
            // at app assets. The search text must match the rendered output exactly, or the links
            // stay in place.
            script.render()
            var result = script.saveToUri(uri,
            script.output.replace("<link rel=\"alternative stylesheet\" disabled=\"true\" media=\"print\" type=\"text/css\" href=\"file:///android_asset/css/Print.css\" id=\"paper\" title=\"paper\"/><link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"file:///android_asset/css/ScriptCSS.css\" id=\"view\" title=\"view\"/>",
                StringAndMathHelpers.concatThree("<style>",
                    script.readAsset("css/ScriptCSS.css"),
                    "</style>"),false))

            return TaskResultHolder(result, uris[0]!!)
        }

        override fun onPostExecute(taskResultHolder: TaskResultHolder?)
        {
            // don't show messages if activity not active
            if (!fragment.requireActivity().isFinishing)
            {
                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    try
                    {
                        // dismiss can throw IllegalArgumentException when the dialog's window is
                        // already gone. That is logged, and the result message still shows.
                        fragment.progressDialog!!.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException){
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error),e)
                    }
                }
                // create error/success message
                if (taskResultHolder!!.success)
                {
                    fragment.greenToast(
                        fragment.getString(R.string.toast_html_exported),
                        2
                    )
                }
                else
                {
                    fragment.greenToast(
                        fragment.getString(R.string.toast_therewasaproblemexportinghtml),
                        4
                    )
                }
            }
        }
    }

    /**
     * Only success is kept as a property; uri is a plain constructor parameter.
     */
    class TaskResultHolder(val success: Boolean, uri: Uri)

    /**
     * Writes the FDX export off the main thread. onPostExecute reports only while the activity is
     * not finishing and the fragment is still added.
     */
    internal class SaveFDXTask(val fragment: ScriptEditFragment) : CoroutinesAsyncTask<Uri?, Void?, Boolean?>()
    {

        override suspend fun doInBackground(vararg uris: Uri?): Boolean?
        {
            val uri = uris[0]!!
            val script = fragment.script!!
            // Writes script.documentString to the URI, and the write result becomes the success
            // flag.
            return script.saveToUri(uri, script.documentString)
        }

        override fun onPostExecute(success: Boolean?)
        {
            // don't show messages if activity not active or fragment detached
            if (!fragment.requireActivity().isFinishing && fragment.isAdded)
            {

                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    try
                    {
                        fragment.progressDialog!!.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException){
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error),e)
                    }
                }
                // create error/success message
                if (success!!)
                {
                    fragment.greenToast(
                        fragment.getString(R.string.toast_fdx_exported),
                        2
                    )
                }
                else
                {
                    fragment.greenToast(
                        fragment.getString(R.string.toast_therewasaproblemeportingfdx),
                        4
                    )
                }
            }
        }

    }

    internal class ConvertFD2FountainTask(val fragment: ScriptEditFragment) : CoroutinesAsyncTask<Void?, Void?, Boolean?>()
    {

        override suspend fun doInBackground(vararg voids: Void?): Boolean?
        {
            // importFinalDraft runs in the background. Any exception is logged and becomes false.
            val success = try
            {
                fragment.script!!.importFinalDraft()
                true
            }
            catch (e: Exception) {
                Log.e("DaldaLix/SEF", fragment.getString(R.string.error), e)
                false
            }
            return success
        }

        override fun onPostExecute(success: Boolean?)
        {
            // don't show messages if activity not active
            if (!fragment.requireActivity().isFinishing)
            {
                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    try
                    {
                        fragment.progressDialog!!.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException) {
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error), e)
                    }
                }
                if (success!!)
                { // then
                    // On success the script becomes Fountain, the Read tab gets the rendered
                    // output, and the non-cancellable name dialog asks where to store the
                    // converted file.
                    fragment.script!!.type = Script.ScriptTypes.FOUNTAIN
                    // The converted text goes into the editor, so the next keystroke keeps it.
                    fragment.setScript(fragment.script)
                    val mainActivity = fragment.requireActivity() as DaldaLix
                    mainActivity.scriptViewFragment?.loadHtml(fragment.script!!.output)
                    fragment.showNewScreenplayDialog(
                        ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD)
                }
                else
                {
                    val text = fragment.getString(R.string.error_conversion_failed)
                    fragment.greenToast(text, 4)
                }
            }
        }
    }

    /**
     * Rebuilds the text line by line off the main thread. Scene headings lose their old number
     * and, unless omitNumbers is set, get a new one counting from 1. Every line is followed by
     * "\n", so the result ends with one more newline than the input. A failure leaves the editor
     * unchanged.
     */
    internal class RenumberScenesTask(
        val fragment: ScriptEditFragment, val lines: Array<String>,
        val omitNumbers: Boolean) : CoroutinesAsyncTask<Void?, Void?, Void?>()
    {

        var output: StringBuffer? = StringBuffer()

        override suspend fun doInBackground(vararg voids: Void?): Void? {
            try
            {
                var sceneCount = 1
                var lineCount = 0
                // track if we have empty lines before
                var emptyLines = 0
                // iterate lines
                val max = lines.size
                var i = 0
                while (i < max)
                {
                    var s = lines[i]
                    // lineCount starts at 1 for the first line, so that line can be a heading
                    // without a blank line before it.
                    lineCount++
                    // a line starting with a single '.' is a forced scene heading;
                    // any other line may still be a regular scene heading
                    if (s.length <= 1 || s[0] != '.' || s[1] == '.')
                    {
                        // A regular heading counts only as the first line or after at least one
                        // line that is exactly empty. A line holding spaces resets emptyLines.
                        val scenesMatcher = FastFountainParser.sceneHeadingMatcher
                        val trimmed = s.trim { it <= ' ' }
                        scenesMatcher.reset(trimmed)
                        // scene headings should be preceded by blank line or be the first
                        // line in document
                        if (lineCount == 1 || emptyLines > 0)
                        {
                            // check if this is a valid scene heading
                            if (scenesMatcher.find())
                            {
                                // remove scene numbers if exists
                                val m = FastFountainParser.sceneNumberMatcher
                                m.reset(s)
                                if (m.find())
                                    // The regex removes trailing whitespace, a #…# group and any
                                    // whitespace after it, so "INT. HOUSE #12#" becomes "INT.
                                    // HOUSE" before the new " #n#" is appended.
                                    s = Regex("\\s+#([^\\n#]*?)#\\s*$").replace(s, "");

                                // append scene number
                                if (!omitNumbers)
                                    // sceneCount++ uses the current number and then advances it,
                                    // so the first heading gets #1#.
                                    s += " #" + sceneCount++ + "#"
                                output!!.append(s + "\n")
                                emptyLines = 0
                                i++
                                continue
                            }
                        }
                        // not a valid scene heading, increase empty lines count if this
                        // is empty line
                        if (s == "")
                            emptyLines++
                        else
                            emptyLines = 0
                        output!!.append(s + "\n")
                        i++
                    }
                    else
                    {
                        // forced scene heading: remove scene numbers if exists
                        emptyLines = 0
                        // A forced heading is numbered wherever it appears, with no blank line
                        // needed, and it resets emptyLines.
                        val m = FastFountainParser.sceneNumberMatcher
                        m.reset(s)
                        if (m.find())
                            s = Regex("\\s+#([^\\n#]*?)#\\s*$").replace(s, "");

                        // append scene number
                        if (!omitNumbers)
                        {
                            //i.e. if needs renumber
                            s += " #" + sceneCount++ + "#"
                            output!!.append(s + "\n")
                        }
                        else
                            output!!.append("$s\n")
                        i++
                    }
                }
            }
            catch (e: Exception)
            {
                // A null output tells onPostExecute to show an error instead of replacing the
                // text.
                output = null
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            // don't show messages if activity not active
            if (!fragment.requireActivity().isFinishing)
            {
                // set result to EditText
                if (output != null)
                {
                    // The whole editor text is replaced, so the TextWatcher callbacks run and the
                    // script is marked modified.
                    fragment.editText.setText(output!!.toString())
                }
                else
                {
                    val text = fragment.getString(R.string.error)
                    Toast.makeText(fragment.requireContext(), text, Toast.LENGTH_LONG).show()
                }
                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    try
                    {
                        fragment.progressDialog?.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException)
                    {
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error), e)
                    }
                }
            }

        }

        override fun onPreExecute()
        {
            if (fragment.progressDialog != null)
            {
                fragment.progressDialog!!.show()
            }
        }
    }

    companion object {
        private const val TAG = "DaldaLix/SEF"
        /**
         * These listener fields are static, so every instance shares the host set by the latest
         * onAttach. loadingJob is static too, which keeps one banner job across fragment
         * instances.
         */
        var onLoadedListener: OnLoadedListener? = null
        var onNewIntentListener: OnNewIntentCameInListener? = null
        var noAdsListener: OnIsSubscribedToNoAdsListener? = null
        var hashNeededListener: OnHashNeededListener? = null
        var loadingJob: Job? = null
        var handler: Handler? = null
        var handler2: Handler? = null
        val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Assigned in onViewCreated and handed to the seek bar there.
         */
        lateinit var mySeekBarListener: SeekBar.OnSeekBarChangeListener

        // Sounds!
        val soundFileNames = arrayOf(
                "type1.mp3",
                "type2.mp3",
                "type3.mp3",
                "type4.mp3",
                "space1.mp3",
                "space2.mp3",
                "ding.mp3")
        /**
         * A separate Matcher on the scene heading pattern, so isValidFileName can reset it without
         * changing the state of FastFountainParser.sceneHeadingMatcher.
         */
        val emptyMatcher: Matcher = FastFountainParser.sceneHeadingMatcher.pattern().matcher("")

        /**
         * Checks if a list contains a string, case insensitive
         * @param list array list of strings to search in
         * @param searchStr the string to search for in the list
         * @return true if list contains searchStr
         */
        private fun containsIgnoreCase(list: ArrayList<String>, searchStr: String): Boolean {
            // Linear scan with a case-insensitive compare. updateSuggestions calls it once per
            // element, so its cost grows with both the list and the script.
            for (str in list) {
                if (str.equals(searchStr, ignoreCase = true)) return true
            }
            return false
        }

        /**
         * Passed through showUnsavedChangesDialog to UnsavedChangesDialogClickListener. Within
         * this class only HIT_NEW_SCREENPLAY_BUTTON is passed.
         */
        enum class ReasonsForShowUnsavedChangesDialog {
            BACKING_OUT_OF_ACTIVITY,
            HIT_NEW_SCREENPLAY_BUTTON,
            LOADING_NEW_FILE_FROM_VIEW
        }

        /**
         * Selects both the file extension and the follow-up action in saveToUri and
         * showNewScreenplayDialog.
         */
        enum class ReasonsForChooseNewScreenplayNameDialog {
            HIT_NEW_SCREENPLAY_BUTTON,
            CURRENT_FILE_URI_BAD,
            SAVE_AS_FOUNTAIN,
            SAVE_AS_FDX,
            SAVE_AS_HTML,
            SAVE_AS_MARKDOWN
        }
    }
}

/**
 * The house banner for users without No Ads: the banner messages take turns in daldaLixAdView
 * until the job is cancelled.
 */
suspend fun startAdTriggerThread(fragment: ScriptEditFragment) {
    // Every 30 seconds the next banner message is set on the main thread, cycling through the
    // messages by index modulo their count. A missing binding skips that round. delay is
    // cancellable, so cancelling loadingJob ends the loop there.
    var index = 0
    while (true) {
        withContext(Dispatchers.Main) {
            fragment.binding?.daldaLixAdView?.text = fragment.bannerMessages[index++ % fragment.bannerMessages.size]
        }
        delay(30000)
    }
}
