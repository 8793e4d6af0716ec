package com.daldalix.daldalix

import android.app.ProgressDialog
import android.net.Uri
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView
import java.io.IOException
import java.util.Locale
import java.util.regex.Matcher
import kotlinx.coroutines.Job
import kotlinx.parcelize.Parcelize

/**
 * Only the primary-constructor values are written to the parcel; the view references, menu items,
 * dialog and spans declared in the body are not.
 */
@Parcelize
@Suppress(
    "NewApi",
    "DEPRECATION",
    "ObsoleteSdkInt",
    "PrivatePropertyName",
    "PrivateApi",
    "SpellCheckingInspection",
    "FunctionName"
)
class ScriptEditFragment(
    private var pendingDialogReason: Companion.ReasonsForChooseNewScreenplayNameDialog? = null,
    private val autoEnterList: ArrayList<String> = ArrayList(),

    private var flagOne: Boolean = false,
    private var flagTwo: Boolean = false,
    private var flagThree: Boolean = false,
    private var flagFour: Boolean = false,
    private var autoStyling: Boolean = false,
    private var flagSix: Boolean = false,
    private var countOne: Int = 0,
    private var countTwo: Int = 0,
    private var countThree: Int = 0,

    private var script: Script? = null,
    private var countEdits: Boolean = false,
    private var lastSearch: String? = null,
    private var lastReplace: String? = null,
    private var flagEight: Boolean = false,
    private var flagNine: Boolean = false,
    private var flagTen: Boolean = false,
    private var editorMode: Int = 0,
) : Fragment(), TextWatcher, Parcelable {

    private lateinit var adViewEdit: AdView

    private lateinit var et: DSMultiAutoCompleteTextView
    private lateinit var tvur: TextViewUndoRedo

    private var undoItem: MenuItem? = null
    private var redoItem: MenuItem? = null
    private var saveButton: ImageButton? = null

    private var progressDialog: ProgressDialog? = null
    private var memoryClass: Int = 0

    private var highlightedText: SpannableString? = null
    private var titleSpan: SpannableString? = null
    private var helpHintSpan: SpannableString? = null
    private var styledText: SpannableString? = null

    fun replaceOccurrence(
        searchTarget: String,
        replaceTarget: String,
        findMatchCase: Boolean,
        findAllOccurrences: Boolean,
        suppressToast: Boolean,
    ): Boolean {
        // Whether the replacement equals the search text is judged with the same case rule as the
        // search, so without match case "abc" cannot be replaced by "ABC".
        if ((findMatchCase && replaceTarget == searchTarget)
            || (!findMatchCase && replaceTarget.equals(searchTarget, ignoreCase = true))
        ) {
            showMessage(
                getString(R.string.toast_youcantreplacetxtwithitself),
                Toast.LENGTH_LONG
            )
        } else {
            // Check if selected text is our target
            if (findMatchCase) {
                // A replacement happens only when the current selection already equals the search
                // text, as left by a previous find; otherwise the call just moves on to the next
                // match.
                if (et.text.subSequence(
                        et.selectionStart,
                        et.selectionEnd
                    ).toString() == searchTarget
                ) {
                    et.text.replace(
                        et.selectionStart,
                        et.selectionEnd,
                        replaceTarget
                    )
                    if (!suppressToast)
                        showMessage(
                            String.format(
                                getString(R.string.changed_to),
                                searchTarget,
                                replaceTarget
                            ), Toast.LENGTH_LONG
                        )
                }
            } else {//! matchCase
                // The comparison ignores case, so the selected text matches in any casing.
                if (et.text.subSequence(
                        et.selectionStart,
                        et.selectionEnd
                    ).toString().equals(
                        searchTarget.lowercase(Locale.ROOT), ignoreCase = true
                    )
                ) {
                    et.text.replace(
                        et.selectionStart,
                        et.selectionEnd,
                        replaceTarget
                    )
                    if (!suppressToast)
                        showMessage(
                            String.format(
                                getString(R.string.changed_to),
                                searchTarget, replaceTarget
                            ) + "!", Toast.LENGTH_LONG
                        )
                }
            }
            // The items are touched only once the menu has created both of them.
            if (redoItem != null && undoItem != null) {
                redoItem!!.isEnabled = tvur.canUndo()
                undoItem!!.isEnabled = tvur.canRedo()
            }
            // After a possible replacement, the next occurrence is searched for, and that result
            // is returned.
            return findInText(
                searchTarget, findMatchCase, findAllOccurrences, suppressToast
            )
        }
        // Reached only when replacing text with itself was refused.
        return false
    }

    fun saveAsFdx(importUri: Uri?) {
        @Suppress("SpellCheckingInspection")
        if (null != importUri && "" != script!!.getFileName(importUri)) {
            // The dialog is indeterminate and cannot be cancelled; SaveFDXTask dismisses it when
            // it finishes.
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
            // Unlike the FDX export, the message shows the whole uri rather than the file name.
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

    fun updateAdState(showAd: Boolean) {
        if (showAd) {
            if (loadingJob != null)
                // editorMode is reset only while loadingJob is set.
                editorMode = 0
            adViewEdit.c()
        }
    }

    fun setSelectionDeferred(start: Int, end: Int) {
        // Posting runs the selection after the events already queued on et, such as pending text
        // changes.
        et.post { et.setSelection(start, end) }
    }

    fun showFinishingDialog() {
        progressDialog = ProgressDialog.show(
            requireActivity(), getString(R.string.pd_almost_done_title),
            getString(R.string.pd_just_finishing_up), true, false
        )
        // Undo history is cleared before the keyboard is hidden.
        tvur.reset()
        tvur.limitHistory(0)
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        // The dialog closes 300 ms later through et's message queue.
        et.postDelayed({ progressDialog?.dismiss() }, 300)
    }


    /**
     * Nothing is done until titleSpan is set; after that, redoItem and undoItem must already be
     * non-null.
     */
    fun updateUndoRedoMenuItems() {

        if (titleSpan == null)
            return

        redoItem!!.isEnabled = tvur.canUndo()
        redoItem!!.title = if (!tvur.canUndo()) {
            titleSpan
        } else
            highlightedText

        undoItem!!.isEnabled = tvur.canRedo()
        undoItem!!.title = if (!tvur.canRedo()) {
            styledText
        } else
            helpHintSpan
    }


    interface OnNewIntentCameInListener {
        fun onNewIntentCameIn()
    }

    interface OnLoadedListener {
        fun onLoaded()
    }

    interface OnHashNeededListener {
        fun onHashNeeded()
    }

    interface OnIsSubscribedToNoAdsListener {
        fun isSubscribedToNoAds(): Boolean
    }

    class SaveFDXTask(
        private val fragment: ScriptEditFragment,
    ) : CoroutinesAsyncTask<Uri, Void, Boolean>() {

        /**
         * Only the first uri is used, and an IOException is reported as false.
         */
        override fun doInBackground(vararg uris: Uri): Boolean? {
            val context = fragment.requireActivity().applicationContext
            try {
                val zip = context.contentResolver.openOutputStream(
                    uris[0]
                )
                fragment.script!!.saveAsFDX(zip!!)
                return true
            } catch (e: IOException) {
                return false
            }

        }

        /**
         * Requires progressDialog to have been set by saveAsFdx before the task ran.
         */
        override fun onPostExecute(savedSucessfully: Boolean?) {
            super.onPostExecute(savedSucessfully)
            fragment.progressDialog!!.dismiss()
            if (savedSucessfully == true) {
                // The file name shown is taken from script.fileUri, not from the uri that was
                // exported to.
                fragment.showMessage(
                    String.format(
                        fragment.getString(R.string.toast_opened_file),
                        fragment.script!!.getFileName(fragment.script!!.fileUri)
                    ), Toast.LENGTH_LONG
                )
            } else {
                fragment.showMessage(
                    fragment.getString(R.string.toast_error_saving),
                    Toast.LENGTH_LONG
                )
            }
        }
    }



    companion object {
        private var handler: Handler? = null
        var onNewIntentListener: OnNewIntentCameInListener? = null
        private var loadingJob: Job? = null
        private lateinit var emptyMatcher: Matcher
        private fun containsIgnoreCase(list: ArrayList<String>?, str: String): Boolean {
            // A null list throws; an empty list returns false.
            for (s in list!!) {
                if (s.equals(str, ignoreCase = true))
                    return true
            }
            return false
        }

        enum class ReasonsForShowUnsavedChangesDialog {
            BACKING_OUT_OF_ACTIVITY,
            HIT_NEW_SCREENPLAY_BUTTON,
            LOADING_NEW_FILE_FROM_VIEW
        }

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
