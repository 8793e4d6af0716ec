package com.daldalix.daldalix

import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.VectorEnabledTintResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.parcelize.Parcelize
import java.util.Locale

@Parcelize
class ScriptEditFragment : Fragment(), TextWatcher, Parcelable {

    var adapter: ArrayAdapter<String>? = null

    lateinit var et: DSMultiAutoCompleteTextView

    var undoItem: MenuItem? = null
    var saveButton: ImageButton? = null

    var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    var memoryClass = 0

    var rootView: View? = null
    var preferences: SharedPreferences? = null
    val autoEnterList = ArrayList<String>()
    var script: Script? = null

    var editorMode = 0

    /**
     * Checks whether the current script's file can be written where it is. If not, asks for a new
     * screenplay name.
     * @return true if the location is usable
     */
    fun isCurrentFileUriValid(): Boolean {
        // Write permission is checked for the calling process's pid and uid. A denied grant goes
        // straight to the new-name dialog without any of the path checks below.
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
        // Paths under the app's internal cache directory skip the checks below and reach the
        // new-name dialog at the end, so a script kept in that cache is always reported as not
        // usable.
        val uriPathInCacheFolder =
            script!!.uri.path!!.startsWith(requireActivity().cacheDir.toString())
        if (!uriPathInCacheFolder) {
            var uri = script!!.uri
            // Documents from the external storage provider are checked by their file path
            if ((requireActivity().application as DaldaLixApplication).hasFileAccess()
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
            // Only file URIs are tested against other apps' folders. Any other scheme counts as
            // usable.
            if (uri.scheme == "file") {
                val externalCacheDir = requireActivity().externalCacheDir
                val externalFilesDir = requireActivity().getExternalFilesDir(null)
                val uriPathInExternalCacheFolder = externalCacheDir != null
                    && uri.path!!.startsWith(externalCacheDir.absolutePath)
                val uriPathInExternalFilesFolder = externalFilesDir != null
                    && uri.path!!.startsWith(externalFilesDir.absolutePath)
                // A path under <external storage>/Android belongs to another app unless it lies in
                // this app's own external cache or external files directory.
                uriPathInOtherAppFolder =
                    uri.path!!.startsWith(Environment.getExternalStorageDirectory().absolutePath + "/Android")
                        && !uriPathInExternalCacheFolder
                        && !uriPathInExternalFilesFolder

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (requireActivity().externalCacheDirs.isEmpty()) {
                        for (folder in requireActivity().externalCacheDirs) {
                            if (uri.path!!.startsWith(folder.absolutePath)) {
                                uriPathInOtherAppFolder = false
                            }
                        }
                    }
                    if (requireActivity().getExternalFilesDirs(null).isEmpty()) {
                        for (folder in requireActivity().getExternalFilesDirs(null)) {
                            if (uri.path!!.startsWith(folder.absolutePath)) {
                                uriPathInOtherAppFolder = false
                            }
                        }
                    }
                }
            } else {
                uriPathInOtherAppFolder = false
            }
            // The result is true only when the location is outside the internal cache and not
            // inside another app's folder.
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
        // 0 shows a long toast with the save icon, and 1 shows a short toast with the launcher
        // icon. 2 shows a short snackbar with accent-coloured text on white, and 3 a long one with
        // white text on the accent colour. 4 shows a long snackbar with red text on white, and any
        // other value a long one with white text on the accent colour.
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

            // From Android R on, only the plain text toast is used, so the icon layout and the -40
            // vertical offset apply only on older versions.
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
            var snackbar = Snackbar.make(requireActivity().findViewById<View>(android.R.id.content), message,
                                         snackbarLength)

            snackbar.k(textColor)
            snackbar.l(backgroundColor)

            val callback = object : BaseTransientBottomBar.BaseCallback<Snackbar>() {}
            if (snackbar.l == null) {
                snackbar.l = ArrayList()
            }
            snackbar.l.add(callback)
            snackbar.m()
        }
    }

    /**
     * Rebuilds the autocomplete suggestions from the transitions and the script's elements.
     */
    fun updateSuggestions() {
        // Suggestions are rebuilt only for Fountain scripts. Other script types keep whatever list
        // and adapter they already had.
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

            // Duplicates are checked case-insensitively, so "cut to:" from the script is not added
            // next to the built-in "CUT TO:".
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
            // If building or attaching the adapter fails, the editor is left without suggestions
            // instead of crashing. The error is logged only while a context is available, because
            // getString needs one.
            try {
                adapter = ArrayAdapter(requireActivity().baseContext,
                                       R.layout.suggestion_textview,
                                       autoEnterList)
                // The "getscriptsuggests" preference defaults to true, so suggestions stay on
                // until it is turned off.
                if (preferences!!.getBoolean("getscriptsuggests", true)) {
                    et.setAdapter(adapter)
                } else {
                    et.setAdapter(null)
                }
                et.setTokenizer(NewLineTokenizer())
            } catch (e: Exception) {
                if (context != null) {
                    Log.e("DaldaLix/SEF", getString(R.string.error), e)
                }
                et.setAdapter(null)
            }
            // Suggestions appear once two characters have been typed.
            et.threshold = 2
        }
    }

    override fun Y(savedInstanceState: Bundle?) {
        super.Y(savedInstanceState)
        E0(true)
        J0(true)
        VectorEnabledTintResources.setCompatVectorFromResourcesEnabled(true)
    }

    companion object {

        @JvmField
        var onNewIntentListener: OnNewIntentCameInListener? = null

        /**
         * This handler is bound to the main looper and shared by every instance of the fragment.
         */
        @JvmField
        val handler: Handler = Handler(Looper.getMainLooper())

        /**
         * Checks if a list contains a string, case insensitive
         * @param list array list of strings to search in
         * @param searchStr the string to search for in the list
         * @return true if list contains searchStr
         */
        private fun containsIgnoreCase(list: ArrayList<String>, searchStr: String): Boolean {
            // This is a linear scan, so rebuilding the suggestions grows quadratically with the
            // number of distinct entries.
            for (str in list) {
                if (str.equals(searchStr, ignoreCase = true)) return true
            }
            return false
        }
    }
}
