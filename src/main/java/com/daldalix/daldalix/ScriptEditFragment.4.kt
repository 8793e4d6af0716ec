package com.daldalix.daldalix

import android.app.ProgressDialog
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import com.daldalix.daldalix.backup.DSBackupHelper
import com.daldalix.daldalix.databinding.FindreplaceBinding
import com.daldalix.daldalix.databinding.NewscreenplaydialogBinding
import com.daldalix.daldalix.databinding.ScripteditviewBinding
import com.google.android.gms.ads.AdView
import com.google.android.material.textview.MaterialTextView
import java.util.Locale
import kotlinx.parcelize.Parcelize
import unnamed.ScriptAutoSaveHelper
import unnamed.ScriptHashCalculator

@Parcelize
class ScriptEditFragment : Fragment(), TextWatcher, Parcelable {
    /**
     * These live in the companion, so every instance shares them and they outlast any single
     * fragment.
     */
    companion object {
        var noAdsListener: OnIsSubscribedToNoAdsListener? = null
        var handler2: Handler? = null
    }

    private var newScreenplayBinding: NewscreenplaydialogBinding? = null
    private var soundPool: SoundPool? = null
    private lateinit var adViewEdit: AdView

    private lateinit var et: DSMultiAutoCompleteTextView

    private var shareItem: MenuItem? = null
    private var saveItem: MenuItem? = null
    private var newItem: MenuItem? = null
    private var undoItem: MenuItem? = null
    private var redoItem: MenuItem? = null
    private var findItem: MenuItem? = null
    private var renumberMenuItem: MenuItem? = null
    private var fountainItem: MenuItem? = null
    private var clearNumberItem: MenuItem? = null
    private var exportItem2: MenuItem? = null
    private var clamDigItem: MenuItem? = null

    private var saveButton: ImageButton? = null

    private var progressDialog: ProgressDialog? = null

    private var memoryClass: Int = 0
    private var highlightedText: SpannableString? = null
    private var titleSpan: SpannableString? = null
    private var helpHintSpan: SpannableString? = null
    private var styledText: SpannableString? = null

    private var preferences: SharedPreferences? = null
    var backupHelper: DSBackupHelper? = null

    var database: SQLiteDatabase? = null
    private var flagF: Boolean = false
    private var flagTwo: Boolean = false
    private var countThree: Int = 0

    var script: Script? = null

    var countEdits: Boolean = false

    private var lastReplace: String? = null

    private var editorMode: Int = 0

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit_menu, menu)
        shareItem = menu.findItem(R.id.shareItem)
        saveItem = menu.findItem(R.id.saveItem)
        newItem = menu.findItem(R.id.newItem)
        undoItem = menu.findItem(R.id.undoItem)
        redoItem = menu.findItem(R.id.redoItem)
        findItem = menu.findItem(R.id.searchItem)
        fountainItem = menu.findItem(R.id.renumberItem)
        renumberMenuItem = menu.findItem(R.id.sceneNumberingItem)
        clamDigItem = menu.findItem(R.id.clamDigItem)
        clearNumberItem = menu.findItem(R.id.clearNumberItem)
        exportItem2 = menu.findItem(R.id.saveHistoryItem)

        val compareScripts = menu.findItem(R.id.compareScriptItem)

        if (saveItem != null) {
            // The save item's action view must be an ImageButton, or this cast throws. The click
            // handlers are attached to that button further down.
            saveButton = saveItem!!.actionView as ImageButton

            if (script != null &&
                script?.type == Script.ScriptTypes.FOUNTAIN
            ) {
                // The save item stays visible but disabled. Taps land on its action-view button,
                // not on the menu item.
                saveItem!!.isEnabled = false
                saveItem!!.isVisible = true

                // Sharing is offered only while the script has no unsaved changes.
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

                fountainItem!!.isVisible = true
                fountainItem!!.isEnabled = true
                renumberMenuItem!!.isVisible = true
                renumberMenuItem!!.isEnabled = true
                clamDigItem!!.isVisible = true
                clamDigItem!!.isEnabled = true
                clearNumberItem!!.isVisible = true
                clearNumberItem!!.isEnabled = true
                exportItem2!!.isVisible = true
                exportItem2!!.isEnabled = true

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

                fountainItem!!.isVisible = false
                fountainItem!!.isEnabled = false
                renumberMenuItem!!.isVisible = false
                renumberMenuItem!!.isEnabled = false
                clamDigItem!!.isVisible = false
                clamDigItem!!.isEnabled = false
                clearNumberItem!!.isVisible = false
                clearNumberItem!!.isEnabled = false
                exportItem2!!.isVisible = true
                exportItem2!!.isEnabled = true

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
                fountainItem!!.isVisible = false
                fountainItem!!.isEnabled = false
                clamDigItem!!.isVisible = false
                clamDigItem!!.isEnabled = false
                renumberMenuItem!!.isVisible = false
                renumberMenuItem!!.isEnabled = false
                clearNumberItem!!.isVisible = false
                clearNumberItem!!.isEnabled = false
                exportItem2!!.isVisible = false
                exportItem2!!.isEnabled = false
                compareScripts!!.isEnabled = false
                compareScripts.isVisible = false
            }

            // Each of the redo and undo titles gets two copies, one black and one darker gray,
            // with the color spanning the whole title. They are built before
            // updateUndoRedoMenuItems is called below.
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
        // This runs even when no save item was found.
        updateUndoRedoMenuItems()

        // A modified script gets the red save icon and always has share hidden, overriding
        // whatever the type branch above set.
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

        saveButton!!.setOnLongClickListener(ScriptHashCalculator(this))
        saveButton!!.setOnClickListener(ScriptAutoSaveHelper(this, 0))
        saveButton!!.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.transparent,
            ),
        )
        // setPadding takes raw pixels, so this spacing does not scale with screen density.
        saveButton!!.setPadding(24, 8, 24, 8)
    }

    private fun loadAds() {
        if (activity != null) {
            // A null noAdsListener throws a NullPointerException here, which the catch below logs
            // instead of propagating.
            try {
                AdLoader.addBannerAd(
                    requireActivity(),
                    scripteditviewBinding!!.adViewEditLayout,
                    getString(R.string.ad_unit_sev_banner),
                    noAdsListener!!.isSubscribedToNoAds(),
                ).also {
                    adViewEdit = it
                }
            } catch (e: Exception) {
                Log.e("DaldaLix", getString(R.string.error), e)
            }
        }
    }

    /**
     * The new-screenplay dialog layout is inflated and checked for its required children. The view
     * returned, though, is the script edit layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?,
    ): View {
        FindreplaceBinding
            .inflate(inflater, viewGroup, false)
        val view = inflater.inflate(R.layout.newscreenplaydialog, viewGroup, false)
        // missingId tracks the lookup in progress, so the exception names the first required view
        // that was not found.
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
                // This is reached only when both dialog children exist. Any other path ends in the
                // throw below.
                scripteditviewBinding = ScripteditviewBinding.inflate(inflater, viewGroup, false)
                return scripteditviewBinding!!.root
            }
        }
        // getResourceName returns the full "package:type/entry" form, which makes the error
        // message unambiguous.
        val idName = view.resources.getResourceName(missingId)
        throw NullPointerException(
            "Missing required view with ID: "
                .plus(idName),
        )
    }

    private fun clearSceneNumbers() {
        // Only Fountain scripts have scene numbers to strip. For any other type the call does
        // nothing.
        if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
            // The progress dialog is shown before the task starts, so it is already up while the
            // lines are processed.
            progressDialog = ProgressDialog.show(
                requireActivity(),
                getString(R.string.strip_all_scene_numbers),
                getString(R.string.pd_clearing_scene_numbers),
            )
            val original = et.text.toString()
            // Lines are split on "\n" alone, so "A\r\nB" yields "A\r" and "B". A trailing newline
            // produces a final empty line.
            val lines = original.split("\n").toTypedArray()
            RenumberScenesTask(
                this,
                lines,
                true,
            ).execute()
        }
    }

    /**
     * This fragment is the TextWatcher itself, so this runs after every edit.
     */
    override fun afterTextChanged(s: Editable) {
        // While flagTwo is set, edits are not copied into the script, but the undo/redo items and
        // the backup check still run.
        if (!flagTwo) {
            script?.text = et.text.toString()
        }
        updateUndoRedoMenuItems()
        if (countEdits) {
            if (script != null && database != null) {
                // A backup is taken only when countEdits is on, a script and a database are
                // present, and countThree has reached 500. The counter then restarts at 0.
                if (countThree >= 500) {
                    backupHelper?.backup(database!!, script!!, 2)
                    if (flagF) {
                        // The toast appears only when flagF is set, and it shows the count
                        // reached, for example 500.
                        showMessage(
                            String.format(
                                resources.getString(R.string.toastInternalRescue),
                                String.format(Locale.getDefault(), "%d", countThree),
                            ),
                            0,
                        )
                    }
                    countThree = 0
                }
            }
        }
    }

    override fun onDestroy() {
        // Ad, sound and launcher resources are released before super.onDestroy().
        DaldaLixApplication.destroyAdView(adViewEdit)

        if (soundPool != null) {
            soundPool!!.release()
        }
        activityLauncher.unregister()
        super.onDestroy()
    }

    private lateinit var activityLauncher: ActivityResultLauncher<*>

    interface OnIsSubscribedToNoAdsListener {
        fun isSubscribedToNoAds(): Boolean
    }
}
