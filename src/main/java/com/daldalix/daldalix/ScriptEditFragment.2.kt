package com.daldalix.daldalix

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.DocumentsContract
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ImageButton

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.documentfile.provider.DocumentFile
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.daldalix.daldalix.ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog
import com.daldalix.daldalix.backup.DSBackupHelper
import com.daldalix.daldalix.databinding.NewscreenplaydialogBinding
import com.daldalix.daldalix.databinding.ScripteditviewBinding
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import java.util.regex.Matcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.parcelize.Parcelize

import unnamed.CancelClickListener
import unnamed.CreateClickListener
import unnamed.FileErrorClickListener
import unnamed.NameDialogClickListener
import unnamed.OverwriteClickListener

@Parcelize
class ScriptEditFragment : Fragment(), TextWatcher, Parcelable {

    /**
     * Interface definition for a callback to be invoked when the script has loaded.
     */
    interface OnLoadedListener {
        /**
         * Called when the script has been loaded.
         */
        fun onLoaded()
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
         * @return true if subscribed to No Ads
         */
        fun isSubscribedToNoAds(): Boolean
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

    var script: Script? = null
        private set
    lateinit var lastSearch: String private set
    lateinit var lastReplace: String private set
    var editorMode = 0
        private set

    private var newScreenplayBinding: NewscreenplaydialogBinding? = null
    private var soundPool: SoundPool? = null
    private var adView: AdView? = null
    private var adapter: ArrayAdapter<*>? = null
    private lateinit var editText: DSMultiAutoCompleteTextView
    private var shareItem: MenuItem? = null
    private var saveItem: MenuItem? = null
    private var exportItem: MenuItem? = null
    private var undoItem: MenuItem? = null
    private var redoItem: MenuItem? = null
    private var findItem: MenuItem? = null
    private var renumberMenuItem: MenuItem? = null
    private var fountainItem: MenuItem? = null
    private var clearNumberItem: MenuItem? = null
    private var exportItem2: MenuItem? = null
    private var clamDigItem: MenuItem? = null
    private var imageButton: ImageButton? = null
    private var undoRedo: TextViewUndoRedo? = null
    private var preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var progressDialog: ProgressDialog? = null
    private lateinit var matchner: Matcher
    private var textLength = 0
    private var contentView: View? = null
    private var titleSpannable: SpannableString? = null
    private var messageSpannable: SpannableString? = null
    private var hintSpannable: SpannableString? = null
    private var labelSpannable: SpannableString? = null
    private var preferences: SharedPreferences? = null
    private var backupHelper: DSBackupHelper? = null
    private var database: SQLiteDatabase? = null
    private lateinit var bannerMessages: Array<String>
    private var pendingDialogReason: ReasonsForChooseNewScreenplayNameDialog? = null
    private val autoEnterList = ArrayList<String>()
    private var textChanged = false
    private var scriptLoaded = false
    private var soundsEnabled = false
    private var isTablet = false
    private var keyboardVisible = false
    private var isDirty = false
    private var selectionStart = 0
    private var selectionEnd = 0
    private var scrollPosition = 0
    private var loading = false
    private var findVisible = false
    private var replaceVisible = false
    private var scriptUriBad = false
    /**
     * There is one sound ID slot per entry in soundFiles, at the same index.
     */
    private val soundIds = IntArray(soundFiles.size)
    private var activityLauncher: ActivityResultLauncher<Intent>? = null

    // region CLASS FUNCTIONS

    /**
     * Override for Fragment.onHiddenChanged(ScriptEdit hidden). This method does things when the
     * Fragment hides and when it shows again.
     *
     * @param hidden   true if this ScriptEdit is hidden, false if it is shown
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When hidden, the drawer is opened once per install; the flag is written with apply,
        // which saves in the background. The three buttons only animate when the binding has all
        // of them.
        if (hidden) {
            // see if the user has seen the drawer yet and if not show it
            if (preferences != null && !preferences!!.getBoolean("showeddrawer", false)) {
                val mDrawerLayout = requireActivity().findViewById<View>(R.id.drawer_layout) as DrawerLayout
                mDrawerLayout.q(GravityCompat.START)
                preferences!!.edit().putBoolean("showeddrawer", true).apply()
            }
            if (scriptEditBinding!!.mainButton != null && scriptEditBinding!!.sideButton != null && scriptEditBinding!!.extraButton != null) {
                val animation = AnimationUtils.loadAnimation(this.requireContext(), R.anim.button_grow)
                scriptEditBinding!!.mainButton!!.startAnimation(animation)
                scriptEditBinding!!.sideButton!!.startAnimation(animation)
                scriptEditBinding!!.extraButton!!.startAnimation(animation)
            }
        }
        else { // the fragment is shown
            // Hide the soft keyboard
            if ((this.context != null)) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, 0)
            }
        }
    }

    /**
     * Resolves the file name behind the URI, picks an extension for the save reason, asks before
     * overwriting an existing file when the user does not subscribe to No Ads, then hands the URI
     * to the step that matches the reason.
     */
    fun saveToUri(uri: Uri?, dialog: ReasonsForChooseNewScreenplayNameDialog) {
        // strip white space, and if there's nothing after that, show the dialog
        val fileNameFull: CharSequence = script!!.getFileName(uri!!)
        val len = fileNameFull.length
        var st = 0
        var end = len - 1
        var startTrimming = true
        var c: Char
        // Trims characters at or below a space from both ends, the same rule String.trim uses. For
        // example, "  draft.fountain\n" becomes "draft.fountain". For an empty or all-blank name,
        // st passes end and the slice below is empty.
        while (st <= end) {
            c = if (!startTrimming) fileNameFull[end] else fileNameFull[st]
            if (c > ' ') {
                if (!startTrimming) break else startTrimming = false
            }
            else if (startTrimming) st++ else end--
        }
        val shortFileName = fileNameFull.subSequence(st, end + 1).toString()
        if ("" == shortFileName) {
            showNewScreenplayDialog(dialog)
            return
        }
        // The Markdown name check sits in the else branch, so it also runs for FDX and HTML. A
        // current name matching the .md pattern replaces those extensions too.
        var extension = ".fountain"
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
            extension = ".fdx"
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
            extension = ".html"
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
            extension = ".md"
        } else {
            if (uri != null) {
                val realName = script!!.getFileName(uri)
                val locale = Locale.ROOT
                val currentName = realName.lowercase(locale)
                // Matches names ending in ".md", optionally followed by one or more " (n)" groups.
                // For example, "draft.md" and "draft.md (2)" match, but "draft.md2" does not. The
                // name is lowercased first, so "DRAFT.MD" matches as well.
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

        // The overwrite prompt is only shown to users without No Ads. Subscribers pick the target
        // through the system document picker in showNewScreenplayDialog.
        if (!app.isSubscribedToNoAds()) {
            if (script!!.checkUriAccess(finalUri) == 1) { // the file already exists
                val infoSaveDialog = MaterialAlertDialogBuilder(requireActivity())
                infoSaveDialog.setTitle(script!!.getFileName(finalUri) + " " + getString(R.string.dialog_exists))
                infoSaveDialog.setMessage(getString(R.string.dialog_overwrite_this_file))
                val finalUriRef = Ref.ObjectRef<Uri>()
                finalUriRef.element = finalUri
                infoSaveDialog.setPositiveButton(getString(R.string.button_overwrite), OverwriteClickListener(dialog, this, finalUri, finalUriRef))
                infoSaveDialog.setNegativeButton(getString(R.string.button_cancel), NameDialogClickListener(this, dialog, 0))
                infoSaveDialog.show()
                return
            }
        }
        // if we got this far, then the save should be allowed to continue
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON) {
            setScriptUri(finalUri)
        }
        // A replacement URI whose name matches the .md pattern is applied as is. Any other name is
        // loaded from the URI.
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD) {
            val realName2 = script!!.getFileName(finalUri)
            val locale2 = Locale.getDefault()
            val currentName2 = realName2.lowercase(locale2)
            if (Regex(".*\\.md( \\([0-9]+\\))*$").matches(currentName2)) {
                applyScriptUri(finalUri, dialog)
            } else {
                loadScriptFromUri(finalUri, dialog)
            }
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FOUNTAIN) {
            loadScriptFromUri(finalUri, dialog)
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
            saveAsFdx(finalUri)
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
            saveAsHtml(finalUri)
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
            applyScriptUri(finalUri, dialog)
        }
    }

    fun showNewScreenplayDialog(dialog: ReasonsForChooseNewScreenplayNameDialog?) {
        // This is an identity comparison, so only the shared Uri.EMPTY instance counts as having
        // no file.
        val guessWuzzup: String? = if (script!!.uri !== Uri.EMPTY) script!!.getFileName(script!!.uri) else null

        var newFileName = guessWuzzup
        // Null or empty names fall back to a default so the dialog never offers a blank name.
        if (newFileName == null || "" == newFileName) {
            newFileName = "myScreenplay"
        }
        var extension = ".fountain"
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
            extension = ".fdx"
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
            extension = ".html"
        }
        if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
            extension = ".md"
        } else {
            val locale = Locale.getDefault()
            val currentName = newFileName.lowercase(locale)
            if (Regex(".*\\.md( \\([0-9]+\\))*$").matches(currentName)) {
                extension = ".md"
            }
        }
        // The extension is only added when the name does not already end with it. For example,
        // "myScreenplay" becomes "myScreenplay.fountain".
        if (!newFileName.endsWith(extension)) {
            newFileName += extension
        }
        val app = requireActivity().application as DaldaLixApplication

        // Subscribers choose the location and name through ACTION_CREATE_DOCUMENT, with the
        // computed name offered as EXTRA_TITLE.
        if (app.isSubscribedToNoAds()) {
            // Build the intent to launch a file picker
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
                intent.type = "text/fdx"
            }
            else if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
                intent.type = "text/html"
            }
            else if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
                intent.type = "text/markdown"
            }
            else {
                intent.type = "text/fountain"
            }
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
            intent.putExtra(Intent.EXTRA_TITLE, newFileName)

            // EXTRA_INITIAL_URI is only read from API 26 on. Each failure falls through to the
            // next folder, and if all three fail the picker opens without a starting folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // try to open in Documents, then Downloads, then the device root folder
                try {
                    val uri = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS))
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri.b())
                } catch (e: Exception) { // fall back to downloads
                    try {
                        val uri = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri.b())
                    } catch (e2: Exception) { // fall back to device root folder
                        try {
                            val uri = DocumentFile.fromFile(Environment.getExternalStorageDirectory())
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri.b())
                        } catch (e3: Exception) { // give up
                            Log.e("DaldaLix/SEF", getString(R.string.error), e3)
                        }
                    }
                }
            }
            // The reason and flag are stored before launching, so they are already set when the
            // picker result returns.
            pendingDialogReason = dialog
            scriptUriBad = true
            activityLauncher!!.launch(intent, null)
            requireActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein)
        }
        else { // if the user HAS NOT purchased No Ads, then do all this
            val dialogBuilder = MaterialAlertDialogBuilder(requireActivity())

            val tab = if (isTablet) getString(R.string.tablet) else getString(R.string.phone)
            newScreenplayBinding!!.locationText.text = getString(R.string.dialog_the_screenplay_will_be_saved_on_your) +
                    " " + tab + getString(R.string.dialog_s_local_storage_at) + " " + Environment.getExternalStorageDirectory().absolutePath + '/'
            val screenplayName = newScreenplayBinding!!.screenplayname
            if (dialog == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD) {
                screenplayName.setText(newFileName)
            }
            // The dialog view is reused between dialogs. A view can only have one parent, so it
            // must be detached from the previous dialog before setView, or Android throws
            // IllegalStateException.
            if (newScreenplayBinding!!.root.parent != null) {
                (newScreenplayBinding!!.root.parent as ViewGroup).removeView(newScreenplayBinding!!.root)
            }
            dialogBuilder.setView(newScreenplayBinding!!.root)
            dialogBuilder.setPositiveButton(R.string.create, CreateClickListener(this, screenplayName, dialog, 1))
            screenplayName.hint = screenplayName.hint

            // When the current file's URI is bad, there is no cancel button and the dialog cannot
            // be dismissed, so the user has to supply a name.
            if (dialog != ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD) {
                dialogBuilder.setNegativeButton(android.R.string.cancel, CancelClickListener.INSTANCE)
            }
            else {
                dialogBuilder.setCancelable(false)
            }
            // The dialog is only shown while external storage is mounted. Otherwise the error is
            // logged and the user gets a message instead.
            if ((Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())) {
                dialogBuilder.setIcon(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_menu_save_red))
                dialogBuilder.setTitle(R.string.createNewScreenplay)
                // Save-as reasons replace the "create" title set just above.
                if (dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX || dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML
                    || dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FOUNTAIN || dialog == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN
                ) {
                    dialogBuilder.setTitle(R.string.screenplaySaveAs)
                }
                dialogBuilder.show()
            } else {
                Log.e("DaldaLix/SEF", getString(R.string.error_local_storage_not_available))
                showMessage(getString(R.string.toast_makesurelocalstorageisavail), 4)
            }
        }
    }

    fun showSaveAsDialog() {
        val saveAsDialog = MaterialAlertDialogBuilder(requireActivity())
        // Only Fountain and Markdown scripts get a title and a list of target types. Each list
        // gets its own listener variant.
        if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
            saveAsDialog.setTitle(getString(R.string.screenplaySaveAs))
            saveAsDialog.setItems(R.array.saveFiletypes_array, FileErrorClickListener(this, 0))
        }
        else if (script!!.type == Script.ScriptTypes.MARKDOWN) {
            saveAsDialog.setTitle(getString(R.string.screenplaySaveAs))
            saveAsDialog.setItems(R.array.saveMarkdownFiletypes_array, FileErrorClickListener(this, 1))
        }
        saveAsDialog.show()
    }

    // endregion

    companion object {
        /**
         * These listeners live in the companion, so they are shared by every instance, and setting
         * one replaces it for all of them.
         */
        var onLoadedListener: OnLoadedListener? = null
        var onNewIntentListener: OnNewIntentCameInListener? = null
        var noAdsListener: OnIsSubscribedToNoAdsListener? = null
        var hashNeededListener: OnHashNeededListener? = null
        var handler: Handler? = null
        var job: Job? = null
        val soundFiles = arrayOf("type1.mp3", "type2.mp3", "type3.mp3", "type4.mp3", "space1.mp3", "space2.mp3",
            "ding.mp3")
        /**
         * This matcher is shared and starts on an empty input.
         */
        val emptyMatcher: Matcher = FastFountainParser.pattern.matcher("")
        /**
         * Runnables posted here run on the UI thread.
         */
        val mainHandler = Handler(Looper.getMainLooper())
    }
}

/**
 * This is a file-level binding shared by every instance. Reads use !!, so they throw while it is
 * null.
 */
var scriptEditBinding: ScripteditviewBinding? = null
