package com.daldalix.daldalix

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.internal.view.SupportMenuItem
import androidx.fragment.app.Fragment
import com.daldalix.daldalix.backup.DSBackupHelper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes only primary constructor properties; with none declared, no field goes into the
 * parcel.
 */
@Parcelize
class ScriptEditFragment : Fragment(), TextWatcher, Parcelable {

    private var script: Script? = null

    val soundIds = IntArray(soundFileNames.size)
    lateinit var bannerMessages: Array<String>
    private var titleSpan: SpannableString? = null
    private var helpHintSpan: SpannableString? = null
    var soundPool: SoundPool? = null
    private var memoryClass: Int = 0
    private var preferences: SharedPreferences? = null
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var database: SQLiteDatabase? = null
    private var backupHelper: DSBackupHelper? = null

    private var flagFour = false
    private lateinit var adViewEdit: AdView
    private var countEdits = false
    private var autoStyling = false
    private var editorMode = 0
    private var shareItem : MenuItem? = null
    private var saveItem  : MenuItem? = null
    private var exportItem  : MenuItem? = null
    private var undoItem  : MenuItem? = null
    private var redoItem  : MenuItem? = null
    private var findItem  : MenuItem? = null
    private var renumberMenuItem : MenuItem? = null
    private var fountainItem : MenuItem? = null
    private var clearNumberItem : MenuItem? = null
    private var exportItem2 : MenuItem? = null
    private var clamDigItem : MenuItem? = null

    private var saveButton: ImageButton? = null
    private lateinit var et: DSMultiAutoCompleteTextView
    private lateinit var tvur: TextViewUndoRedo

    interface OnIsSubscribedToNoAdsListener {
        fun isSubscribedToNoAds(): Boolean
    }

    interface OnLoadedListener {
        fun onLoaded()
    }

    /**
     * These members are shared by every instance of the fragment.
     */
    companion object {
        var onLoadedListener: OnLoadedListener? = null
        var onNewIntentCameInListener: OnNewIntentCameInListener? = null
        var noAdsListener: OnIsSubscribedToNoAdsListener? = null
        var handler2: Handler? = null
        var loadingJob: Job? = null
        val soundFileNames: Array<String> = arrayOf(
            "type1.mp3", "type2.mp3", "type3.mp3", "type4.mp3", "space1.mp3", "space2.mp3",
            "ding.mp3"
        )
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val fount : Script.ScriptTypes = Script.ScriptTypes.FOUNTAIN
        val mark : Script.ScriptTypes = Script.ScriptTypes.MARKDOWN

        shareItem  = menu.findItem(R.id.shareItem)
        saveItem  = menu.findItem(R.id.saveItem)
        // Configure the menu item to share text.


        script?.let {
            // Sharing, saving and exporting apply only to Fountain and Markdown scripts.
            val shareThis = it.type == fount || it.type == mark
            fountainItem!!.isEnabled = it.type == fount
            exportItem2!!.isEnabled = it.type == fount
            clamDigItem!!.isEnabled = it.type == fount
            clearNumberItem!!.isEnabled = it.type == fount
            shareItem!!.isVisible = shareThis
            saveItem!!.isVisible = shareThis
            exportItem!!.isVisible =  shareThis
            exportItem!!.isEnabled =  shareThis
            saveItem!!.isEnabled = it.isModified
            // Share is disabled while there are unsaved changes.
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
                val item = shareItem
                // The share item must carry a ShareActionProvider; otherwise this cast throws.
                val shareActionProvider =
                    (if (item is SupportMenuItem) item.supportActionProvider else null) as ShareActionProvider

                // Local files are shared through the FileProvider when the application asks for it.
                var contentUri = it.uri
                // Only file: URIs are converted; content and other schemes are shared as they are.
                if (contentUri != null && contentUri.path != null &&
                    "file".equals(contentUri.scheme, ignoreCase = true)
                ) {
                    val application = requireActivity().application as DaldaLixApplication
                    if (application.isFileProviderEnabled()) {
                        try {
                            val activity = requireActivity()
                            val authority = requireActivity().applicationContext.packageName + ".fileprovider"
                            // FileProvider rejects files outside its configured roots; the
                            // original file URI is then kept.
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
                // The receiving app opens as its own document task.
                sendFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                // Set the ShareActionProvider intent to the send file intent.
                shareActionProvider.setShareIntent(sendFileIntent)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        loadAds()

        // The previous pool is released before a new one is built, so each resume keeps only one.
        soundPool?.run { release() }

        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder().setMaxStreams(10).build()
        } else {
            @Suppress("DEPRECATION")
            SoundPool(10, 1, 0)
        }
        for (i in soundIds.indices) {
            try {
                // Ids are stored at the same index as soundFileNames; a missing asset leaves that
                // slot at its previous value, which is 0 on the first resume.
                soundIds[i] = soundPool!!.load(requireActivity().resources.assets.openFd(soundFileNames[i]), 1)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        adViewEdit.resume()
        // memoryClass is assigned further down in this method, so this uses the value from the
        // previous resume, or 0 the first time.
        tvur.setMaxHistorySize(memoryClass)

        // Without a script, loading is reported at once; onLoadedListener must be set by then.
        if (script == null) {
            onLoadedListener!!.onLoaded()
        }
        script?.let {
            if (it.type != null) {
                when (it.type) {
                    Script.ScriptTypes.FOUNTAIN,
                    Script.ScriptTypes.MARKDOWN -> {
                        // The watcher is detached while the script text is loaded, so loading does
                        // not count as an edit.
                        et.removeTextChangedListener(this)
                        // The editor is filled only while empty, so resuming does not overwrite
                        // text already being edited.
                        if ("" == et.text.toString()) {
                            et.setText(it.text)
                            // History is cleared after loading so undo cannot step back to the
                            // empty editor.
                            tvur.clearHistory()
                        }
                        et.addTextChangedListener(this)
                        et.visibility = View.VISIBLE
                        scriptEditBinding!!.editorPane.visibility = View.VISIBLE
                        scriptEditBinding!!.unsupportedTypeView.visibility = View.GONE
                        scriptEditBinding!!.editActionButton.isEnabled = true
                        saveButton?.visibility = View.VISIBLE
                    }
                    else -> {
                        scriptEditBinding!!.unsupportedTypeView.visibility = View.VISIBLE
                        et.visibility = View.GONE
                        scriptEditBinding!!.editorPane.visibility = View.GONE
                        tvur.clearHistory()
                        scriptEditBinding!!.editActionButton.isEnabled = false
                        // Unsupported types are locked and marked unmodified, so they are never
                        // offered for saving.
                        it.isModified = false
                        it.isLocked = true
                        // Menu items exist only after the menu has been inflated; saveItem stands
                        // in for all of them.
                        if (null != saveItem) {
                            fountainItem!!.isVisible = false
                            exportItem2!!.isVisible = false
                            clamDigItem!!.isVisible = false
                            clearNumberItem!!.isVisible = false
                            redoItem!!.isVisible = false
                            undoItem!!.isVisible = false
                            saveItem!!.isVisible = false
                            shareItem!!.isVisible = false
                            shareItem!!.isEnabled = false
                            findItem!!.isVisible = false
                            findItem!!.isEnabled = false
                            renumberMenuItem!!.isVisible = false
                            renumberMenuItem!!.isEnabled = false
                        }
                        saveButton?.visibility = View.GONE
                    }
                }
                updateUndoRedoMenuItems()
            }
        }
        countEdits = true
        bannerMessages = resources.getStringArray(R.array.banner_messages)

        // get or create the database, check that a SQLException didn't happen
        if (backupHelper == null) {
            val context: Context = requireActivity().applicationContext
            backupHelper = DSBackupHelper(context)
        }
        // If the database cannot be opened, the user is told and the view is torn down, leaving
        // database null.
        try {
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


        // loadingJob lives in the companion, so only one ad trigger job runs across all instances
        // until it is cleared.
        if (null == loadingJob && !(noAdsListener!!.isSubscribedToNoAds())) {
            loadingJob = GlobalScope.launch(Dispatchers.Default) { startAdTriggerThread(this@ScriptEditFragment) }
        }


        // Either of the two older Courier Prime names is replaced by the sans default.
        if ("CourierPrime.ttf" == preferences!!.getString("editfontchoice", "CourierPrime-Regular.otf") ||
            "CourierPrimeBold.ttf" == preferences!!.getString("editfontchoice", "CourierPrime-Regular.otf")
        ) {
            val e = preferences!!.edit()
            e.putString("editfontchoice", "CourierPrimeSans-Regular.otf")
            e.apply()
        }
        // A missing font choice gets the same default written out.
        if (!preferences!!.contains("editfontchoice")) {
            val e = preferences!!.edit()
            e.putString("editfontchoice", "CourierPrimeSans-Regular.otf")
            e.apply()
        }
        memoryClass = (requireActivity().getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager).memoryClass

        val testDeviceIds: List<String> = resources.getStringArray(com.daldalix.daldalix.R.array.test_device_ids).toList()
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)

        val adBuilder: AdRequest.Builder = AdRequest.Builder()
        adBuilder.build()

    }

    // Points the script at the chosen URI and saves it; asks for a new name when the URI is unusable.
    fun applyScriptUri(uri: Uri?, dialog: ReasonsForChooseNewScreenplayNameDialog) {
        uri?.let{
            // An empty file name means the URI cannot be used, so a new name is requested below.
            if (script!!.getFileName(it) != "") {
                script!!.uri = uri
                script!!.isWritable(uri)
                // The script is backed up before it is saved under the new URI.
                backupHelper!!.backupScript(database, script, 1)
                if (saveScript()) {
                    et.visibility = View.VISIBLE
                    scriptEditBinding!!.editorPane.visibility = View.VISIBLE
                    scriptEditBinding!!.unsupportedTypeView.visibility = View.GONE
                    when (dialog) {
                        ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD ->
                            if (script!!.type == Script.ScriptTypes.MARKDOWN)
                                showFinishingDialog()
                        else -> {  }
                    }
                    et.hint = ""
                    scriptEditBinding!!.editActionButton.isEnabled = true
                    requireActivity().invalidateOptionsMenu()
                    requireActivity().title = script!!.getFileName(script!!.uri)
                    val editor = preferences!!.edit()
                    editor.putString("lastFileUri", script!!.uri.toString())
                    // The fragment's own listener is taken off while its write is committed and
                    // put back afterwards, so storing lastFileUri does not reach it as a
                    // preference change.
                    preferences!!.unregisterOnSharedPreferenceChangeListener(preferenceListener)
                    editor.commit()
                    preferences!!.registerOnSharedPreferenceChangeListener(preferenceListener)
                }
                // This return is reached whether or not the save succeeded, so the name dialog is
                // shown only for a null or nameless URI.
                return
            }
        }
        showNewScreenplayDialog(dialog)
    }

}
