/*
 * Shows a screenplay or Markdown script as HTML in a WebView: it loads the script from a content
 * URI, renders it off the main thread, caches the rendered HTML and keeps scroll position, seekbar
 * and floating buttons in step. A load runs loadScript, then checkSizeThenLoad (which may stop at
 * a large-file warning), then loadUri and GetScriptTask, whose onPostExecute hands off to the
 * companion's loadWebView. ReformatFountainTask and ReformatMarkdownTask re-render in place and
 * also end in loadWebView. Rendered HTML is keyed by an MD5 of the script text in the "lastHash"
 * and "lastHTML" preferences; CacheAddTask writes them and GetScriptTask reads them back to skip
 * rendering. Scroll progress is kept as a fraction of the scaled content height, measured in
 * onPause and when scrolling stops, and re-applied when a page finishes. The scroll, seekbar and
 * preference listeners live in the companion object, so all instances share them.
 */
package com.daldalix.daldalix

import android.animation.ObjectAnimator
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.daldalix.daldalix.databinding.LoadErrorDialogViewBinding
import com.daldalix.daldalix.databinding.ScriptviewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.material.textview.MaterialTextView

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Serializable
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.parcelize.Parcelize

import unnamed.CheckedChangeListener
import unnamed.DialogActionListener
import unnamed.ScriptDialogClickListener
import unnamed.FindReplaceEditorActionListener
import unnamed.ScriptViewClickListener
import unnamed.TooltipLongClickListener
import unnamed.ScriptViewDialogClickListener
import unnamed.DelegatingCallback

/**
 * The constructor properties hold state that survives activity recreation, because onCreate sets
 * retainInstance: the script, its URI, the addContds value last applied, the small-screen flag,
 * the last scroll fraction and the zoom scale. lastProgressPercent is a fraction of the scaled
 * content height, for example 0.25 for a quarter of the way down. zoomScale multiplies
 * contentHeight wherever heights are compared or derived.
 */
@Parcelize
class ScriptViewFragment(
    var script: Script? = null,
    var uri: Uri? = null,
    var isUserScrolling: Boolean = false,
    var addContds: Boolean = true,
    var smallScreen: Boolean = false,
    var lastProgressPercent: Double = 0.0,
    var zoomScale: Float = 1.0f
) : Fragment(), Parcelable {

    private var rootLayout: ConstraintLayout? = null
    /**
     * This is the shared progress dialog. loadUri and both reformat tasks replace it, onPause
     * dismisses it and onResume shows it again while one of the three tasks is RUNNING.
     */
    var dialog: AlertDialog? = null
    /**
     * GetScriptTask.onPostExecute sets this to true and the reformat tasks set it to false before
     * calling loadWebView. The value picks loadWebView's branch and decides whether
     * onScrollStopped updates the scroll fraction.
     */
    private var scriptLoaded = false
    /**
     * The task is kept so that onResume can ask whether it is still RUNNING.
     */
    private var getScriptTask: GetScriptTask? = null
    private var printer: PrintDoer? = null
    var reformatMarkdownTask: ReformatMarkdownTask? = null
    private var reformatFountainTask: ReformatFountainTask? = null
    /**
     * prefs is set in onViewCreated, and any earlier read throws
     * UninitializedPropertyAccessException. setUserVisibleHint checks isInitialized before it uses
     * prefs.
     */
    lateinit var prefs: SharedPreferences
    /**
     * One Editor is created in onViewCreated and kept for the fragment's life;
     * onOptionsItemSelected commits through it.
     */
    lateinit var editor: SharedPreferences.Editor
    var decorView: View? = null
    /**
     * The launcher is registered in onCreateView and unregistered in onDestroyView, so
     * openFilePicker can launch only while the view exists. Results go to DelegatingCallback(5,
     * this).
     */
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    /**
     * binding is null from onDestroyView until the next onCreateView, and every binding!! in this
     * class expects a live view.
     */
    var binding: ScriptviewBinding? = null
    /**
     * Inflated in onCreateView; its root becomes the content of the load-error dialog.
     */
    private var errorBinding: LoadErrorDialogViewBinding? = null
    /**
     * showLoadError builds a dialog only while this field is null. Only onViewCreated resets it,
     * and it does so before showing a restored error.
     */
    var loadErrorDialog: AlertDialog? = null
    // The find dialog reads the editor under this name.
    val prefsEditor: SharedPreferences.Editor get() = editor

    /**
     * Chooses between the system document picker and the app's own ACTION_PICK activity, based on
     * hasMediaDocumentsProvider(). Both results arrive through resultLauncher.
     */
    fun openFilePicker() {
        val application = requireActivity().application as DaldaLixApplication
        if (application.hasMediaDocumentsProvider()) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.type = "text/fountain"
            // EXTRA_MIME_TYPES widens the single intent.type, so a file of any of these types can
            // be picked.
            val mimetypes = arrayOf(
                "text/markdown",
                "text/fountain",
                "text/fdx",
                "text/finaldraft",
                "text/trelby",
                "text/xml",
                "text/html",
                "application/fountain",
                "text/plain",
                "application/finaldraft",
                "application/xml",
                "application/trelby",
                "application/octet-stream"
            )
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
            // EXTRA_INITIAL_URI exists from API 26. Each fallback runs only if the previous
            // putExtra threw, trying Documents, then Downloads, then the external storage root. If
            // all three throw, the picker opens with no starting folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)).uri)
                } catch (err: Exception) {
                    try {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).uri)
                    } catch (err2: Exception) {
                        Log.e("DaldaLix/SVF", requireActivity().getString(R.string.error), err2)
                        try {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentFile.fromFile(Environment.getExternalStorageDirectory()).uri)
                        }
                        catch (err3: Exception) {
                            Log.e("DaldaLix/SVF", requireActivity().getString(R.string.error), err3)
                        }
                    }
                }
            }
            resultLauncher.launch(intent)
        }
        else {
            // setPackage keeps the pick intent inside this app's package. The subscription flag is
            // sent as a String, not a Boolean.
            val intent = Intent("com.daldalix.ACTION_PICK")
            intent.action = "com.daldalix.ACTION_PICK"
            intent.setPackage("com.daldalix.daldalix")
            intent.putExtra("isSubscribedToNoAds", (requireActivity() as DaldaLix).isSubscribedToNoAds.toString())
            resultLauncher.launch(intent)
        }
    }
    /**
     * The URI is stored even when checkSizeThenLoad stops at the large-file warning and nothing is
     * loaded.
     */
    fun loadScript(newUri: Uri?) {
        uri = newUri
        checkSizeThenLoad(newUri)
    }
    /**
     * Clears both the fragment's URI and the script's URI, then shows the bundled blank page. The
     * script's text and output are not touched here.
     */
    fun startNewScript() {
        uri = null
        script?.uri = Uri.EMPTY
        startBlank()
    }
    /**
     * With reformat set to true, the script is re-rendered off the main thread through
     * ReformatFountainTask, whatever the script type. With false, the existing output is only
     * redisplayed through updateScript.
     */
    fun reloadScript(reformat: Boolean) {
        if (reformat) {
            reformatFountainTask = ReformatFountainTask(this)
            reformatFountainTask!!.execute(requireActivity().baseContext)
        }
        else updateScript()
    }
    /**
     * Once a new screenplay takes the missing file's place, the load-error dialog is cancelled and
     * the view emptied; only when attached and a load-error dialog exists.
     */
    fun closeLoadErrorDialog() {
        if (isAdded && loadErrorDialog != null) {
            loadErrorDialog!!.cancel()
            loadHtml("")
        }
    }
    /**
     * Throws NullPointerException when html is null or the view has been destroyed.
     */
    fun loadHtml(html: String?) {
        binding!!.scriptView.loadDataWithBaseURL(null, html!!, "text/html", "utf-8", null)
    }
    /**
     * Builds a new top-anchored find dialog on every call; no earlier dialog is reused.
     */
    fun showFindDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
        val container = requireActivity().layoutInflater.inflate(R.layout.findreplace, null, false)
        val inputText = container.findViewById<EditText>(R.id.searchText)
        // The last search is filled in and fully selected, so typing replaces it.
        inputText.setText(prefs.getString("lastsearch", ""))
        inputText.setSelection(0, inputText.length())
        builder.setView(container)
        builder.setPositiveButton("Find Next", DialogActionListener(inputText, 2, this))
        builder.setNegativeButton("Clear search", ScriptViewDialogClickListener(this, 1))
        val dialog = builder.create()
        inputText.requestFocus()
        inputText.setOnEditorActionListener(FindReplaceEditorActionListener(dialog, inputText, this, 2))
        // Gravity and the window animation are set on the window attributes before show(). The
        // slide-in animation starts on the decor view after show(), when the window is visible.
        dialog.window!!.attributes.gravity = Gravity.TOP
        val slideIn = AnimationUtils.loadAnimation(requireActivity().applicationContext, R.anim.slide_in_from_top)
        dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
        dialog.show()
        dialog.window!!.decorView.startAnimation(slideIn)
    }
    /**
     * Worked example: contentHeight 2000, zoomScale 1.5, view height 800 and scrollY 2000 give
     * bottomPosition 2800. The threshold is 3000 − 1200 = 1800, so the view jumps to the last page
     * at 3000 − 800 = 2200. Below the threshold it scrolls down by one view height.
     */
    fun pageDown() {
        val contentHeight = binding!!.scriptView.contentHeight.toFloat()
        val screenHeight = binding!!.scriptView.height.toFloat()
        val bottomPosition = binding!!.scriptView.scrollY + screenHeight
        val contentHeightTimesZoom = contentHeight * zoomScale
        if (bottomPosition > contentHeightTimesZoom - binding!!.scriptView.height * zoomScale)
            binding!!.scriptView.scrollTo(binding!!.scriptView.scrollX, (contentHeight * zoomScale - screenHeight).toInt())
        else
            binding!!.scriptView.scrollBy(0, binding!!.scriptView.height)
    }
    /**
     * bottomPosition is the scroll offset after one page up. With height 800, scrollY 500 gives
     * −300, so the view goes to the top; scrollY 1000 instead scrolls by −800 to 200.
     */
    fun pageUp() {
        val screenHeight = binding!!.scriptView.height.toFloat()
        val bottomPosition = binding!!.scriptView.scrollY - screenHeight
        if (bottomPosition < 0)
            binding!!.scriptView.scrollTo(binding!!.scriptView.scrollX, 0)
        else
            binding!!.scriptView.scrollBy(0, -screenHeight.toInt())
    }
    /**
     * Sets zoom, scrollbar and page-client options for a rendered script. loadUri and
     * setUserVisibleHint call it before loading content, so the onPageFinished override below is
     * in place when that content finishes.
     */
    fun setScriptViewStuff() {
        if (binding!!.scriptView != null) {
            binding!!.scriptView.settings.loadWithOverviewMode = true
            binding!!.scriptView.settings.useWideViewPort = true
            binding!!.scriptView.settings.displayZoomControls = false
            binding!!.scriptView.settings.textZoom = 100
            binding!!.scriptView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            // verticalScrollbarThumbDrawable exists only from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                val sliderIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_baseline_arrow_right)
                binding!!.scriptView.verticalScrollbarThumbDrawable = sliderIcon
            }
            binding!!.scriptView.scrollBarFadeDuration = 2000
            binding!!.scriptView.isVerticalScrollBarEnabled = true
            binding!!.scriptView.settings.builtInZoomControls = true
            requireActivity().setProgressBarVisibility(true)
            // Each time a page finishes, the seekbar range is reset from the content height and
            // the saved scroll fraction is applied again.
            binding!!.scriptView.webViewClient = object : ScriptPageClient(this) {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    var newPosition: Int? = null
                    try {
                        // The seekbar maximum here is contentHeight × zoomScale, with no density
                        // factor; contentHeight 3000 at zoom 1.0 gives a maximum of 3000.
                        binding!!.seekbar.max = (binding!!.scriptView.contentHeight * zoomScale).toInt()
                        // With "preserveScrollPosition" on, scroll to the saved fraction of the
                        // content height, scaled as onPause measured it. Otherwise -1 is used, and
                        // the positive test below skips it.
                        newPosition = if (prefs.getBoolean("preserveScrollPosition", true))
                            (binding!!.scriptView.contentHeight * resources.displayMetrics.density * zoomScale * lastProgressPercent).toInt()
                        else
                            -1
                        if (newPosition == null) {
                        } else {
                            // Worked example: contentHeight 1000, density 2, zoomScale 1 and a
                            // fraction of 0.25 give 500. A saved fraction of 0 also leaves the
                            // page at the top.
                            if (newPosition > 0)
                                binding!!.scriptView.scrollTo(0, newPosition)
                        }
                    } catch (err: Exception) {
                        // Errors are reported by toast or ignored, and the page stays where it
                        // loaded.
                        when (err) {
                            is NullPointerException -> {
                                Toast.makeText(requireActivity().applicationContext, getString(R.string.error_no_scriptview), Toast.LENGTH_LONG).show()
                            }
                            is NumberFormatException -> Toast.makeText(requireActivity().applicationContext, "There was a number error", Toast.LENGTH_LONG).show()
                            else -> { }
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds and shows the non-cancelable load-error dialog only if none exists, so a second call
     * changes nothing, not even the message. The message is parsed as HTML, and the three buttons
     * get ScriptViewClickListener codes 4, 5 and 6.
     */
    fun showLoadError(errorMessage: String) {
        if (loadErrorDialog == null) {
            val errorView = errorBinding?.root
            val builder = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            builder.setView(errorView)
            builder.setCancelable(false)
            loadErrorDialog = builder.create()
            errorView!!.findViewById<MaterialTextView>(R.id.error_message)?.text = HtmlCompat.fromHtml(errorMessage, HtmlCompat.FROM_HTML_MODE_LEGACY)
            errorView.findViewById<MaterialButton>(R.id.error_open_file_button)?.setOnClickListener(ScriptViewClickListener(this, 4))
            errorView.findViewById<MaterialButton>(R.id.error_new_file_button)?.setOnClickListener(ScriptViewClickListener(this, 5))
            errorView.findViewById<MaterialButton>(R.id.error_recovery_backup_button)?.setOnClickListener(ScriptViewClickListener(this, 6))
            loadErrorDialog!!.show()
        }
    }
    /**
     * Ignores a null URI. Otherwise it shows a progress dialog, sets the paper size and checks
     * read permission, then either falls back to the blank page or starts GetScriptTask.
     */
    fun loadUri(givenUri: Uri?) {
        if (givenUri == null) return
        dialog = (requireActivity() as DaldaLix).createProgressDialog(requireActivity(), "Standby...", HtmlCompat.fromHtml("<b>Loading " + script!!.getFileName(givenUri) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY).toString() + " (" + givenUri + ")", true, false)
        dialog!!.show()
        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation
        // The locale comes from configuration.locales on API 24 and later, and from the deprecated
        // single locale before that.
        val locale: Locale = (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales[0]
                else @Suppress("DEPRECATION") resources.configuration.locale
        )
        val country: String? = locale.isO3Country
        // The default is "1" for the six ISO 3166 alpha-3 country codes listed and "2" for all
        // others. A stored paperSize preference takes precedence and must parse as an Int.
        val paperSize: String = when (country) {
            "CAN", "CHL", "MEX", "PHL", "UMI", "USA" -> {
                "1"
            }
            else -> {
                "2"
            }
        }
        script!!.paperSize = prefs.getString("paperSize", paperSize)!!.toInt()
        // Outside a binder call, getCallingPid and getCallingUid return this process's own IDs, so
        // this checks whether the app itself holds read access to the URI.
        if (requireContext().checkUriPermission(givenUri, null, null, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(requireActivity(), getString(R.string.toast_triedtoreadmissingfile), Toast.LENGTH_SHORT).show()
            Log.e("DaldaLix/SVF", getString(R.string.toast_triedtoreadmissingfile) + ":  " + givenUri)
            // When access is denied, the blank page is shown, the script's URI is emptied and the
            // progress dialog is closed; no task is started.
            startBlank()
            script!!.uri = Uri.EMPTY
            dialog?.dismiss()
        }
        else {
            val uriEditor = prefs.edit()
            uriEditor.putString("lastFileUri", givenUri.toString())
            // The preference listener is detached while lastFileUri is written, so
            // ScriptPreferenceListener is not told about this write. updateScript and CacheAddTask
            // use the same pattern.
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            uriEditor.apply()
            prefs.registerOnSharedPreferenceChangeListener(listener)
            setScriptViewStuff()
            requireActivity().title = script!!.getFileName(givenUri)
            val decorView: View = requireActivity().window.decorView
            // Each TextView child of the AppCompat action bar gets a TooltipLongClickListener for
            // this URI. If the bar is not found, nothing is attached.
            val actionBar: ViewGroup? = decorView.findViewById(androidx.appcompat.R.id.action_bar)
            if (actionBar != null) {
                for (i in 0 until actionBar.childCount) {
                    val view: View = actionBar.getChildAt(i)
                    if (view is TextView) {
                        view.setOnLongClickListener(TooltipLongClickListener(this, givenUri))
                    }
                }
            }
            getScriptTask = GetScriptTask(this)
            getScriptTask!!.execute(givenUri)
        }
    }
    /**
     * Loads the script text off the main thread, uses cached HTML when the text hash matches, and
     * otherwise renders. The Boolean result becomes loadWebView's reloadFromFile: false after a
     * fresh render or a null script, and true for a cache hit, a read error or an exception.
     * script and prefs are read from the fragment at construction, so the task must be built after
     * onViewCreated.
     */
    class GetScriptTask(frag: ScriptViewFragment) : CoroutinesAsyncTask<Uri?, Void?, Boolean?>() {
        val script: Script? = frag.script
        val prefs: SharedPreferences = frag.prefs
        val fragment: ScriptViewFragment = frag
        override suspend fun doInBackground(vararg params: Uri?): Boolean? {
            val theScript = script
            try {
                val uri: Uri? = params[0]
                theScript!!.uri = uri!!
                // loadText returns a pair of a success flag and an error message.
                val loadResult = theScript.loadText()
                val success: Boolean = loadResult.first
                val errorMessage: String = loadResult.second
                if (success) {
                    fragment.loadErrorDialog?.cancel()
                    // The hash is MD5 over the text plus a fixed suffix, computed exactly as
                    // CacheAddTask computes it, so a stored lastHash matches only identical text.
                    // BigInteger(1, …) keeps the value non-negative, and toString(16) drops
                    // leading zeros, so the loop pads to 32 hex digits. A digest whose first byte
                    // is 0x0a prints 31 digits and gets one '0' in front.
                    val dgst = MessageDigest.getInstance("MD5")
                    dgst.update((theScript.text + "1710107862273L").toByteArray())
                    val digest = dgst.digest()
                    val bigInt = BigInteger(1, digest)
                    var hashtext = bigInt.toString(16)
                    while (hashtext.length < 32) {
                        hashtext = "0$hashtext"
                    }
                    val cachedScriptHash = prefs.getString("lastHash", "")
                    // Cache hit: reuse the stored HTML and skip render(). Returning true makes
                    // loadWebView skip the blue-marker pass and skip re-caching.
                    if (hashtext == cachedScriptHash) {
                        prefs.getFloat("lastProgressPercent", 0.0f)
                        theScript.output = prefs.getString("lastHTML", fragment.getString(R.string.cache_error_loading_file))!!
                        // isScreenplay is set here because render() is bypassed on a cache hit.
                        theScript.isScreenplay = theScript.type == Script.ScriptTypes.FINAL_DRAFT && theScript.text.contains("DocumentType=\"Script\"")
                        return true
                    }
                    // A fresh render falls through to return false, so loadWebView resets scroll
                    // progress and caches the new HTML.
                    theScript.render()
                }
                else {
                    // On a read failure the error text becomes the page. Returning true shows it
                    // without caching it as the script's HTML.
                    theScript.output = String.format(fragment.getString(R.string.error_reading_file), errorMessage, theScript.uri)
                    // The load-error dialog is built on the main dispatcher, not in this method's
                    // own context.
                    MainScope().launch {
                        showReadError(this@GetScriptTask, errorMessage)
                    }
                    return true
                }
            }
            catch (error: Exception) {
                // The text and output are cleared, dropping the loaded content, before the error
                // message is formatted into output.
                if (theScript != null) {
                    theScript.text = ""
                    theScript.output = ""
                    System.gc()
                    theScript.output = String.format(fragment.getString(R.string.exception_loading_file), error.toString())
                    MainScope().launch {
                        showLoadException(this@GetScriptTask, error)
                    }
                    return true
                }
                else Log.e("DaldaLix/SVF", fragment.getString(R.string.error_theScript_was_null))
            }
            return false
        }
        /**
         * Plain alerts for a read error and a load exception. Not called: doInBackground shows
         * the load-error dialog through showReadError and showLoadException instead.
         */
        private fun showReadErrorAlert(scriptFragment: ScriptViewFragment, errorMessage: String) {
            AlertDialog.Builder(scriptFragment.requireContext(), R.style.AlertDialogTheme).apply {
                setTitle("Error!")
                setMessage(errorMessage)
                setPositiveButton(android.R.string.ok) { _, _ ->
                    Log.e("DaldaLix/SVF", scriptFragment.getString(R.string.error_reading_file))
                }
                show()
            }
        }
        private fun showExceptionAlert(scriptFragment: ScriptViewFragment, error: Exception) {
            AlertDialog.Builder(scriptFragment.requireContext(), R.style.AlertDialogTheme).apply {
                setTitle("Error!")
                setMessage(error.message)
                setPositiveButton(android.R.string.ok) { _, _ ->
                    Log.e("DaldaLix/SVF", error.toString())
                }
                show()
            }
        }
        /**
         * reloadFromFile!! cannot throw, because every return in doInBackground is true or false.
         */
        override fun onPostExecute(reloadFromFile: Boolean?) {
            // A detached fragment has no activity; its result is then dropped, like a finishing
            // activity's.
            if (fragment.activity?.isFinishing == false) {
                if (fragment.isAdded) {
                    fragment.scriptLoaded = true
                    // scriptLoaded is set first, so loadWebView takes the branch that notifies
                    // OnUpdatedScriptListener.
                    loadWebView(fragment, reloadFromFile!!)
                }
            }
        }
    }
    /**
     * Re-renders the current script off the main thread behind a progress dialog, then redisplays
     * it with loadWebView(…, true). ReformatMarkdownTask runs the same steps.
     */
    class ReformatFountainTask(svf: ScriptViewFragment) : CoroutinesAsyncTask<Context?, Void?, Boolean?>() {
        val fragment: ScriptViewFragment = svf
        var dialog: AlertDialog? = svf.dialog
        val script: Script? = svf.script
        override fun onPreExecute() {
            dialog = (fragment.requireActivity() as DaldaLix).createProgressDialog(fragment.requireActivity(), fragment.requireActivity().getString(R.string.formatting_dialog), fragment.requireActivity().getString(R.string.reformatting_more_dialog), true, false)
            // The fragment keeps it too, so onPause dismisses and onResume re-shows this one.
            fragment.dialog = dialog
            dialog!!.show()
            dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation
        }
        /**
         * Always returns true. On OutOfMemoryError the text and output are dropped and output
         * becomes an error message, which loadWebView then shows as the page.
         */
        override suspend fun doInBackground(vararg params: Context?): Boolean? {
            try {
                System.gc()
                script!!.render()
            }
            catch (error: java.lang.OutOfMemoryError) {
                script!!.text = ""
                script.output = ""
                System.gc()
                script.output = String.format(fragment.getString(R.string.exception_out_of_memory), error.toString())
            }
            return true
        }
        /**
         * requireActivity throws IllegalStateException once the fragment is detached, so a
         * detached fragment drops the result just as a finishing activity does.
         */
        override fun onPostExecute(isDone: Boolean?) {
            try {
                if (fragment.requireActivity().isFinishing) return
            }
            catch (error: java.lang.IllegalStateException) {
                return
            }
            if (dialog != null)
                dialog!!.dismiss()
            // scriptLoaded false sends loadWebView down its snackbar branch, which also caches the
            // output when the script is not marked as cached.
            fragment.scriptLoaded = false
            loadWebView(fragment, true)
        }
    }
    /**
     * Runs the same steps as ReformatFountainTask. setUserVisibleHint uses it for MARKDOWN scripts
     * and turns DOM storage on beforehand.
     */
    class ReformatMarkdownTask(svf: ScriptViewFragment) : CoroutinesAsyncTask<Context?, Void?, Boolean?>() {
        val fragment: ScriptViewFragment = svf
        var dialog: AlertDialog? = svf.dialog
        val script: Script? = svf.script
        override fun onPreExecute() {
            dialog = (fragment.requireActivity() as DaldaLix).createProgressDialog(fragment.requireActivity(), fragment.requireActivity().getString(R.string.formatting_dialog), fragment.requireActivity().getString(R.string.reformatting_more_dialog), true, false)
            // The fragment keeps it too, so onPause dismisses and onResume re-shows this one.
            fragment.dialog = dialog
            dialog!!.show()
            dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation
        }
        override suspend fun doInBackground(vararg params: Context?): Boolean? {
            try {
                System.gc()
                script!!.render()
            }
            catch (error: java.lang.OutOfMemoryError) {
                script!!.text = ""
                script.output = ""
                System.gc()
                script.output = String.format(fragment.getString(R.string.exception_out_of_memory), error.toString())
            }
            return true
        }
        override fun onPostExecute(isDone: Boolean?) {
            try {
                if (fragment.requireActivity().isFinishing) return
            }
            catch (error: java.lang.IllegalStateException) {
                return
            }
            if (dialog != null)
                dialog!!.dismiss()
            fragment.scriptLoaded = false
            loadWebView(fragment, true)
        }
    }
    /**
     * Stores the current output under the hash of the current text, so the next GetScriptTask for
     * identical text reuses the output instead of rendering.
     */
    class CacheAddTask(frag: ScriptViewFragment) : CoroutinesAsyncTask<Void?, Void?, String?>() {
        val fragment: ScriptViewFragment = frag
        val script: Script? = frag.script
        val prefs: SharedPreferences = frag.prefs
        /**
         * Computes the same MD5-with-suffix as GetScriptTask, padded to 32 hex digits. On any
         * exception it returns the empty starting value.
         */
        override suspend fun doInBackground(vararg params: Void?): String? {
            var hashtext = ""
            try {
                val dgst = MessageDigest.getInstance("MD5")
                dgst.update((script!!.text + "1710107862273L").toByteArray())
                val digest = dgst.digest()
                val bigInt = BigInteger(1, digest)
                hashtext = bigInt.toString(16)
                while (hashtext.length < 32) {
                    hashtext = "0$hashtext"
                }
            }
            catch (error: Exception) {
                Log.e("DaldaLix/SVF", fragment.getString(R.string.error_saving_last_html) + error.message)
            }
            return hashtext
        }
        /**
         * Writes lastHash and lastHTML together with commit(), which writes synchronously, while
         * the preference listener is detached. If the fragment is detached, requireActivity throws
         * IllegalStateException, which is caught, and nothing is stored.
         */
        override fun onPostExecute(hashtext: String?) {
            try {
                if (!fragment.requireActivity().isFinishing) {
                    prefs.unregisterOnSharedPreferenceChangeListener(listener)
                    val prefEdit = prefs.edit()
                    prefEdit.putString("lastHash", hashtext)
                    prefEdit.putString("lastHTML", script!!.output)
                    prefEdit.commit()
                    prefs.registerOnSharedPreferenceChangeListener(listener)
                }
            }
            catch (error: IllegalStateException) {
            }
        }
    }
    /**
     * Shows the bundled hello page with the seekbar disabled, JavaScript enabled and page clients
     * meant for a non-script page. The page is read line by line from the raw resource, and each
     * line gets the platform line separator from %n. A read error keeps whatever was read before
     * it.
     */
    fun startBlank() {
        binding!!.seekbar.isEnabled = false
        binding!!.scriptView.isVerticalScrollBarEnabled = false
        binding!!.scriptView.setVerticalScrollbarOverlay(true)
        binding!!.scriptView.settings.javaScriptEnabled = true
        binding!!.scriptView.webViewClient = object : BlankPageClient(this) {
            override fun onPageFinished(view: WebView, url: String) {
                CoroutineScope(Dispatchers.Main).launch {
                    view.findFocus()
                }
            }
        }
        // Every progress callback installs window.onscroll again, so the handler is still set once
        // the page has fully loaded. The handler reports scroll offsets and scrollHeight to
        // window.JSInterface, using documentElement values or the body values when those are 0.
        binding!!.scriptView.webChromeClient = object : BlankChromeClient(this) {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                view.loadUrl("javascript:window.onscroll = function() {" +
                        "window.JSInterface.processScrollPosition(document.documentElement.scrollTop || document.body.scrollTop," +
                        "document.documentElement.scrollLeft || document.body.scrollLeft);" +
                        "window.JSInterface.processContentsHeight(document.documentElement.scrollHeight)}")
                super.onProgressChanged(view, newProgress)
            }
        }
        val buf = java.lang.StringBuilder()
        val htmlInputStream: InputStream = resources.openRawResource(R.raw.hello)
        var htmlInputReader: BufferedReader? = null
        try {
            htmlInputReader = BufferedReader(InputStreamReader(htmlInputStream, Charset.forName("UTF-8")))
            while (true) {
                val str = htmlInputReader.readLine()
                    ?: break
                buf.append(str)
                buf.append(String.format("%n"))
            }
        } catch (err: java.io.IOException) {
            err.printStackTrace()
        } finally {
            if (htmlInputReader != null) {
                try {
                    htmlInputReader.close()
                } catch (e: java.io.IOException) {
                    e.printStackTrace()
                }
            }
        }
        loadHtml(buf.toString())
        binding!!.scriptView.settings.useWideViewPort = true
        binding!!.scriptView.settings.loadWithOverviewMode = true
        // An initial scale of 100, zoomOut and textZoom 200 differ from setScriptViewStuff's
        // textZoom of 100, so text on the blank page is drawn at twice the size.
        binding!!.scriptView.setInitialScale(100)
        binding!!.scriptView.zoomOut()
        binding!!.scriptView.settings.textZoom = 200
    }
    /**
     * Speak is shown and enabled only when some activity answers CHECK_TTS_DATA, and it is always
     * hidden for MARKDOWN. Print is shown for FOUNTAIN and MARKDOWN but enabled only once the
     * script isLoaded.
     */
    fun updateMenuItems(menu: Menu) {
        val ttsBuiltIn = !requireActivity().baseContext.packageManager?.queryIntentActivities(Intent().setAction("android.speech.tts.engine.CHECK_TTS_DATA"), PackageManager.MATCH_DEFAULT_ONLY).isNullOrEmpty()
        val speakItem = menu.findItem(R.id.speak)
        if (speakItem != null)
            speakItem.isEnabled = ttsBuiltIn
        if (speakItem != null)
            speakItem.isVisible = ttsBuiltIn
        if (speakItem != null) {
            if (script!!.type == Script.ScriptTypes.MARKDOWN) {
                speakItem.isVisible = false
                speakItem.isEnabled = false
            }
        }
        val printItem = menu.findItem(R.id.printwebview)
        if (printItem != null)
            printItem.isVisible = (script?.type == Script.ScriptTypes.FOUNTAIN || script?.type == Script.ScriptTypes.MARKDOWN)
        if (printItem != null)
            printItem.isEnabled = (script?.isLoaded == true && (script?.type == Script.ScriptTypes.FOUNTAIN || script?.type == Script.ScriptTypes.MARKDOWN))
    }
    /**
     * Starts ScriptToSpeech with the subscription flag as a String, using a scene-transition
     * animation from API 32 (S_V2).
     */
    fun openTextToSpeech() {
        val intent = Intent(requireActivity(), ScriptToSpeech::class.java)
        intent.component = ComponentName(requireActivity(), ScriptToSpeech::class.java)
        intent.putExtra("isSubscribedToNoAds", (requireActivity() as DaldaLix).isSubscribedToNoAds.toString())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            val options =
                ActivityOptions.makeSceneTransitionAnimation(requireActivity())
            requireActivity().startActivity(intent, options.toBundle())
        } else {
            requireActivity().startActivity(intent)
        }
    }
    /**
     * Redisplays the current output with blue markers, refreshes the options menu, then checks
     * whether the addContds preference has changed. If it has, the new value is kept, the script
     * is marked not loaded and lastHash is cleared. The next GetScriptTask then finds no cache
     * match and renders, and setUserVisibleHint re-renders FOUNTAIN and MARKDOWN scripts.
     */
    fun updateScript() {
        MainScope().launch {
            // MainScope dispatches this to the main thread, so the marker load runs after
            // updateScript returns.
            binding!!.scriptView.loadHtmlWithBlueMarkers(requireActivity().application, script!!.output)
        }
        if (activity != null) {
            try {
                requireActivity().invalidateOptionsMenu()
            } catch (err: NullPointerException) {
            }
        }
        if (addContds != (prefs.getBoolean("addContds", true))) {
            addContds = (prefs.getBoolean("addContds", true))
            script!!.isLoaded = false
            val hashEditor = prefs.edit()
            hashEditor.putString("lastHash", "")
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            hashEditor.apply()
            prefs.registerOnSharedPreferenceChangeListener(listener)
        }
    }
    /**
     * The host activity must implement all three listener interfaces, or the casts throw
     * ClassCastException. They are stored in the companion, so the activity of the most recently
     * attached fragment serves every instance.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity != null) {
            onLoadedListener = context as OnLoadedListener
            monUpdatedScriptListener = context as OnUpdatedScriptListener
            monLoadOnDeckListener = context as OnLoadOnDeckListener
        }
    }
    /**
     * retainInstance keeps this instance and its constructor properties across activity
     * recreation. setHasOptionsMenu sends the menu callbacks here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setHasOptionsMenu(true)
        @Suppress("DEPRECATION")
        retainInstance = true
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.view_menu, menu)
        updateMenuItems(menu)
    }
    /**
     * The binding is inflated with the fragment's own inflater and no parent. The result launcher
     * is registered on each view creation, matching the unregister call in onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ScriptviewBinding.inflate(layoutInflater)
        errorBinding = LoadErrorDialogViewBinding.inflate(layoutInflater)
        rootLayout = binding!!.root
        decorView = requireActivity().window.decorView
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), DelegatingCallback(5, this))
        return rootLayout
    }
    override fun onDestroyView() {
        resultLauncher.unregister()
        super.onDestroyView()
        binding = null
    }
    /**
     * An exception in any menu action is swallowed, and the item is reported as unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                R.id.loadfile -> {
                    if ((requireActivity().application as DaldaLixApplication).hasMediaDocumentsProvider()) {
                        // On the first load with the document provider, a one-time note is shown
                        // and marked as seen through editor. The picker is not opened on this
                        // selection.
                        if (!prefs.getBoolean("seenCloudMessage", false)) {
                            val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
                            builder.setCancelable(false)
                            builder.setTitle(resources.getString(R.string.cloud_note_title))
                            builder.setMessage(resources.getString(R.string.cloud_note_text))
                            builder.setPositiveButton(resources.getString(android.R.string.ok), ScriptViewDialogClickListener(this, 2))
                            val dialog = builder.create()
                            dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
                            dialog.show()
                            editor.putBoolean("seenCloudMessage", true)
                            editor.commit()
                            return true
                        }
                    }
                    openFilePicker()
                    return true
                }
                R.id.search -> {
                    showFindDialog()
                    return true
                }
                R.id.speak -> {
                    openTextToSpeech()
                    return true
                }
                R.id.printwebview -> {
                    // PrintDoer is created once and reused; it prints the current rendered output
                    // under the script's file name.
                    if (printer == null) printer = PrintDoer(requireActivity())
                    printer!!.confirmAndPrint(script!!.getFileName(script!!.uri), script!!.output, (requireActivity() as DaldaLix).isSubscribedToNoAds)
                    return true
                }
            }
        }
        catch (err: java.lang.Exception) {
            // do nothing
        }
        return false
    }
    /**
     * Stores the scroll fraction, saves it and closes the progress dialog; onResume shows the
     * dialog again if a task is still running. Worked example: contentHeight 1000, density 2,
     * zoomScale 1 and scrollY 500 give 500 / 2000 = 0.25.
     */
    override fun onPause() {
        super.onPause()
        runBlocking {
            // A zoomScale below 0.5 is set to 1.0 before measuring, and the new value stays.
            if (zoomScale < 0.5f)
                zoomScale = 1.0f
            // With contentHeight 0, the division gives NaN at scrollY 0 and Infinity otherwise.
            val contentHeight = binding!!.scriptView.contentHeight * context!!.resources.displayMetrics.density * zoomScale
            val progress = binding!!.scriptView.scrollY
            lastProgressPercent = progress.toDouble() / contentHeight.toDouble()
        }
        saveScrollProgress(this)
        binding!!
        synchronized(DaldaLixApplication.Companion) {
        }
        dialog?.dismiss()
    }
    override fun onPrepareOptionsMenu(menu: Menu) {
        updateMenuItems(menu)
    }
    /**
     * Runs only while attached. It applies fullscreen again, shows the shared dialog again for a
     * running load or reformat task, and for the Brazil locale hides the ad view and calls
     * showBrazilNoticeIfUnseen.
     */
    override fun onResume() {
        super.onResume()
        if (isAdded) {
            applyFullscreen()
            if (dialog != null) {
                if (getScriptTask != null) {
                    if (getScriptTask!!.status == CoroutinesAsyncTask.Status.RUNNING)  {
                        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation
                        dialog!!.show()
                    }
                }
                if (reformatFountainTask != null) {
                    if (reformatFountainTask!!.status == CoroutinesAsyncTask.Status.RUNNING)  {
                        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation
                        dialog!!.show()
                    }
                }
                if (reformatMarkdownTask != null) {
                    if (reformatMarkdownTask!!.status == CoroutinesAsyncTask.Status.RUNNING) {
                        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation
                        dialog!!.show()
                    }
                }
                // When a printer exists, the dialog is dismissed, even if a check above has just
                // shown it.
                if (printer != null)
                    dialog!!.dismiss()
            }
            try {
                if (DaldaLix.isBrazilLocale(requireContext())) {
                    CoroutineScope(Dispatchers.Main).launch {
                        val view = requireActivity().findViewById<View>(R.id.adView)
                        if (view != null)
                            view.visibility = View.GONE
                        showBrazilNoticeIfUnseen(this@ScriptViewFragment)
                    }
                }
            }
            catch (err: java.lang.IllegalStateException) {
                Log.e("DaldaLix/SVF", getString(R.string.error), err)
            }
        }
    }
    /**
     * Saves only a load-error state. When a load-error dialog exists and checkUriAccess returns
     * anything other than 1, the text form of that code goes into the bundle, and onViewCreated
     * uses it to rebuild the dialog. Exceptions are swallowed.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        try {
            if (loadErrorDialog != null && script != null) {
                val errorCode = script!!.checkUriAccess(script!!.uri)
                if (errorCode != 1) {
                    bundle.putSerializable("loadErrorAlertDialogString", errorToString(errorCode))
                }
            }
        }
        catch (err: Exception) {
            err.localizedMessage
        }
    }
    /**
     * Maps checkUriAccess codes to text; for example, -2 gives "No privileges to access file".
     * Null and any other code give "Unknown error".
     */
    private fun errorToString(error: Int?): String {
        when (error) {
            -1 -> return "File not found"
            -2 -> return "No privileges to access file"
            -3 -> return "Input/Output error"
            -4 -> return "Null Pointer Exception error"
        }
        return "Unknown error"
    }
    /**
     * Order matters here: prefs are read first, then the terms dialog shows if not yet agreed,
     * then come the preference listener, editor, WebView settings, scroll and seekbar listeners
     * and buttons, then onLoaded and the restore of a saved load error.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // readAgain false applies the basic_prefs defaults only to keys that have never been set.
        PreferenceManager.setDefaultValues(requireActivity().baseContext, R.xml.basic_prefs, false)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().baseContext)
        // The terms text is read from raw/readme. The dialog cannot be cancelled, so it stays
        // until its single agree button is pressed.
        if (!prefs.getBoolean("TaCAgreed", false)) {
            val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
            builder.setCancelable(false)
            builder.setTitle(getString(R.string.t_and_c))
            val buf = java.lang.StringBuilder()
            val inputStream: InputStream = resources.openRawResource(R.raw.readme)
            val reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
            try {
                while (true) {
                    val str = reader.readLine()
                        ?: break
                    buf.append(str)
                    buf.append(String.format("%n"))
                }
                reader.close()
            } catch (err: java.io.IOException) {
                err.printStackTrace()
            }
            builder.setMessage(buf.toString())
            builder.setPositiveButton(getString(R.string.about_i_agree), ScriptViewDialogClickListener(this, 0))
            val dialog = builder.create()
            dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
            dialog.show()
        }
        // listener must be set here before any unregister call elsewhere.
        listener = ScriptPreferenceListener(this)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        editor = prefs.edit()
        binding!!.scriptView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        binding!!.scriptView.settings.loadsImagesAutomatically = true
        if (prefs.getBoolean("fastscrolling", true))
            binding!!.scriptView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        else
            binding!!.scriptView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // The scroll callback is kept in the companion so that loadWebView can attach it again. It
        // tracks the previous and current offsets, shows the edit button on downward scrolls and
        // shows the two scroll buttons on upward scrolls.
        mOnScrollChangedCallback = object : ScriptWebView.OnScrollChangedCallback {
            val seekbarLock = SeekbarScrollCallback(this@ScriptViewFragment)
            var oldScrollY = 0
            var oldScrollX = 0
            var scrollY = 0
            var scrollX = 0
            override fun onScrolled(top: Int) = onScroll(binding!!.scriptView.scrollX, top)
            fun onScroll(newScrollX: Int?, newScrollY: Int?) {
                if (newScrollX == null || newScrollY == null) {
                    // nothing to track without both coordinates
                }
                else {
                    oldScrollX = scrollX
                    oldScrollY = scrollY
                    scrollX = newScrollX
                    scrollY = newScrollY
                    // The seekbar and the editor's scroll lock follow in SeekbarScrollCallback's units.
                    seekbarLock.onScrolled(newScrollY)
                    // A move counts only when the horizontal offset is unchanged.
                    if (scrollX == oldScrollX && scrollY > oldScrollY) {
                        // we're scrolling down
                        if (!binding!!.editButton.isShown)
                            binding!!.editButton.show()
                    }
                    // An upward move needs a drop of more than 1 pixel: 400 to 398 counts, but 400
                    // to 399 does not.
                    if (scrollX == oldScrollX && (scrollY + 1) < oldScrollY) {
                        // we're scrolling up
                        if (!binding!!.scrollUpLeftButton.isShown)
                            binding!!.scrollUpLeftButton.show()
                        if (!binding!!.scrollDownButton.isShown)
                            binding!!.scrollDownButton.show()
                    }
                }
            }
        }
        binding!!.scriptView.setOnScrollChangedCallback(mOnScrollChangedCallback)
        // When scrolling stops, the scroll fraction is updated once a script is loaded, the editor
        // lock is notified, and the edit button is hidden near the top.
        mOnScrollStoppedListener = object : ScriptWebView.OnScrollStoppedListener {
            val editorLock = ScrollStoppedSeekReporter(this@ScriptViewFragment)
            var y = 0
            override fun onScrollStopped() {
                onScrollStopped(binding!!.scriptView.scrollY)
                editorLock.onScrollStopped()
            }
            fun onScrollStopped(currentY: Int?) {
                if (currentY == null) {
                    // nothing to track without a position
                }
                else {
                    y = currentY
                    if (scriptLoaded) {
                        // Uses the same fraction as onPause, except that contentHeight × density
                        // is truncated to Int first. For example, contentHeight 1000, density
                        // 2.625, zoomScale 1 and scrollY 1050 give 1050 / 2625 = 0.4.
                        val contentHeight = (binding!!.scriptView.contentHeight * requireActivity().resources.displayMetrics.density).toInt()
                        val progress = binding!!.scriptView.scrollY
                        lastProgressPercent = progress.toDouble() / (contentHeight * zoomScale).toDouble()
                    }
                    // Within 10 pixels of the top, the edit button is hidden.
                    if (currentY < 10)
                        binding!!.editButton.hide()
                }
            }
        }
        binding!!.scriptView.setOnScrollStoppedListener(mOnScrollStoppedListener)
        mySeekBarListener = ScriptSeekBarListener(this)
        // The plain seek listener below only scrolls on user drags; it is never set on the seekbar.
        @Suppress("UNUSED_VARIABLE") val plainSeekBarListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    binding!!.scriptView.scrollTo(0, (progress / resources.displayMetrics.density).toInt())
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // do nothing.
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // do nothing.
            }
        }
        // mySeekBarListener is the listener that is installed; it also lives in the companion so
        // loadWebView can attach it again.
        binding!!.seekbar.setOnSeekBarChangeListener(mySeekBarListener)
        // editButton and scrollUpButton share code 0, and each other button has its own code.
        binding!!.editButton.setOnClickListener(ScriptViewClickListener(this, 0))
        binding!!.scrollUpButton.setOnClickListener(ScriptViewClickListener(this, 0))
        binding!!.scrollDownButton.setOnClickListener(ScriptViewClickListener(this, 1))
        binding!!.scrollUpLeftButton.setOnClickListener(ScriptViewClickListener(this, 2))
        binding!!.scrollDownLeftButton.setOnClickListener(ScriptViewClickListener(this, 3))
        decorView!!.setOnSystemUiVisibilityChangeListener(SystemUiListener(this))
        if (prefs.getBoolean("hideBottomBar", false))
            binding!!.viewBottomBar.visibility = View.GONE
        else
            binding!!.viewBottomBar.visibility = View.VISIBLE
        addContds = (prefs.getBoolean("addContds", true))
        // smallScreen is true only for the SMALL screen-size bucket.
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        smallScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL
        // onLoadedListener was set in onAttach and is notified after the view is wired up.
        onLoadedListener!!.onLoaded()
        var savedLoadError: Serializable? = null
        // The typed getSerializable exists from API 33; older versions use the deprecated untyped
        // call.
        if (Build.VERSION.SDK_INT >= 33) {
            savedLoadError = if (savedInstanceState != null) {
                savedInstanceState.getSerializable("loadErrorAlertDialogString", String::class.java)
            } else {
                null
            }
        }
        else {
            @Suppress("DEPRECATION")
            if (savedInstanceState != null) {
                savedLoadError = savedInstanceState.getSerializable("loadErrorAlertDialogString")
            }
        }
        // loadErrorDialog is reset so that showLoadError builds a new dialog for the restored
        // message, formatted with the script's current URI.
        if (savedLoadError != null) {
            loadErrorDialog = null
            showLoadError(String.format(getString(R.string.error_reading_file), savedLoadError, script!!.uri))
        }
    }
    /**
     * Recomputes the seekbar range for the new configuration as contentHeight × density ×
     * zoomScale.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        binding!!
        synchronized(DaldaLixApplication.Companion) {
        }
        binding!!.seekbar.max = (binding!!.scriptView.contentHeight * resources.displayMetrics.density * zoomScale).toInt()
        super.onConfigurationChanged(newConfig)
    }
    /**
     * On becoming visible, the editor's text view loses focus, and an unloaded FOUNTAIN or
     * MARKDOWN script is re-rendered behind a placeholder heading. The hidden branch runs only
     * once prefs exist, because this method can be called before onViewCreated.
     */
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (activity != null) {
                if ((activity as DaldaLix).scriptEditFragment != null) {
                    if ((activity as DaldaLix).scriptEditFragment!!.binding != null) {
                        (activity as DaldaLix).scriptEditFragment!!.binding!!.scriptEditTextView.clearFocus()
                    }
                }
            }
            if (script?.isLoaded == false && (script!!.type == Script.ScriptTypes.FOUNTAIN || script!!.type == Script.ScriptTypes.MARKDOWN)) {
                if (activity != null) {
                    setScriptViewStuff()
                    CoroutineScope(Dispatchers.Main).launch {
                        binding!!.scriptView.loadHtmlWithBlueMarkers(requireActivity().application, "<h1>" + getString(R.string.initial_html_load_message) + "</h1>")
                    }
                    // FOUNTAIN scripts render with DOM storage off and MARKDOWN scripts with it
                    // on; other types are not rendered here.
                    if (script!!.type == Script.ScriptTypes.FOUNTAIN) {
                        binding!!.scriptView.settings.domStorageEnabled = false
                        reformatFountainTask = ReformatFountainTask(this)
                        reformatFountainTask!!.execute(requireActivity().baseContext)
                    }
                    else {
                        if (script!!.type == Script.ScriptTypes.MARKDOWN) {
                            binding!!.scriptView.settings.domStorageEnabled = true
                            reformatMarkdownTask = ReformatMarkdownTask(this)
                            reformatMarkdownTask!!.execute(requireActivity().baseContext)
                        }
                    }
                }
            }
        }
        // Leaving the tab stores the scroll position.
        else if (this::prefs.isInitialized) UserVisibleHintTask(this)()
    }
    /**
     * Warns before loading a file above 0.4 MB, or one whose size times five exceeds the free heap
     * headroom (maximum heap minus used). A 300 KB file (0.29 MB) with 1 MB of headroom warns,
     * since 1,536,000 > 1,048,576, while a 100 KB file with 64 MB of headroom loads at once.
     */
    fun checkSizeThenLoad(newUri: Uri?) {
        System.gc()
        val sizeOfFile = script!!.getFileSize(newUri!!)
        val maxMemoryAvailable = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
        val dblFileSizeMB = sizeOfFile.toDouble() / 1048576
        val dblMaxMemoryMB = maxMemoryAvailable.toDouble() / 1048576
        if (dblFileSizeMB > 0.4 || sizeOfFile * 5 > maxMemoryAvailable)
            // With the warning turned off, a large file falls through to loadUri like a small one.
            // With it on, the method returns after showing the dialog, and its buttons decide what
            // happens next.
            if (prefs.getBoolean("warnonfilesize", true)) {
                val dialogBuilder : MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
                dialogBuilder.setTitle(script!!.getFileName(newUri) + " " + getString(R.string.is_a_large_script_warning))
                dialogBuilder.setMessage(String.format(getString(R.string.dialog_large_file), DecimalFormat("###0.##").format(dblFileSizeMB), DecimalFormat("###0.##").format(dblMaxMemoryMB)))
                dialogBuilder.setPositiveButton(getString(android.R.string.cancel), ScriptDialogClickListener(1))
                dialogBuilder.setNegativeButton(getString(R.string.dialog_button_try), DialogActionListener(this, 3, newUri))
                val layout = FrameLayout(requireActivity())
                dialogBuilder.setView(layout)
                val bigFileWarningCheckBox = AppCompatCheckBox(requireActivity(), null)
                bigFileWarningCheckBox.text = requireActivity().getString(R.string.dialog_big_file_warning)
                bigFileWarningCheckBox.isChecked = false
                bigFileWarningCheckBox.setOnCheckedChangeListener(CheckedChangeListener(1, this))
                layout.addView(bigFileWarningCheckBox)
                val dlg = dialogBuilder.create()
                dlg.show()
                val params = layout.layoutParams as FrameLayout.LayoutParams
                // Margins are set on the layout params after show(): 6 × 12 gives a 72-pixel left
                // margin, and the other sides get 12.
                params.setMargins(6 * 12, 12, 12, 12)
                return
            }
        loadUri(newUri)
    }
    /**
     * findAllAsync highlights every match. setFindIsUp is called by reflection with any failure
     * ignored, and then the find dialog is shown again.
     */
    fun findText(searchString: String) {
        binding!!.scriptView.findAllAsync(searchString)
        try {
            ScriptWebView::class.java.getMethod("setFindIsUp", Boolean::class.javaPrimitiveType).invoke(binding!!.scriptView, true)
        } catch (_: Throwable) {}
        showFindDialog()
    }
    /**
     * Fullscreen is on by default except on Chromebooks. The flags hide the status and navigation
     * bars, and IMMERSIVE_STICKY lets them reappear briefly after a swipe.
     */
    fun applyFullscreen() {
        if (prefs.getBoolean("fullscreenmode", !DaldaLix.isChromebook()))
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    /**
     * Companion state is shared by all instances; onAttach and onViewCreated overwrite it with the
     * newest fragment's objects.
     */
    companion object {
        private var onLoadedListener: OnLoadedListener? = null
        private lateinit var monUpdatedScriptListener: OnUpdatedScriptListener
        lateinit var mOnScrollStoppedListener: ScriptWebView.OnScrollStoppedListener
        lateinit var mySeekBarListener: SeekBar.OnSeekBarChangeListener
        lateinit var monLoadOnDeckListener: OnLoadOnDeckListener
        lateinit var mOnScrollChangedCallback: ScriptWebView.OnScrollChangedCallback
        /**
         * The ScriptPreferenceListener is registered in onViewCreated, and code that unregisters
         * it around a write reads it from this field.
         */
        var listener: ScriptPreferenceListener? = null
        val prefsListener: ScriptPreferenceListener? get() = listener
        /**
         * Applies the fastscrolling preference: a hardware layer when it is true (the default) and
         * a software layer otherwise. An IllegalStateException is logged and ignored.
         */
        fun applyLayerType(fragmentInstance: ScriptViewFragment) {
            if (fragmentInstance.binding!!.scriptView != null) {
                try {
                    if (fragmentInstance.prefs.getBoolean("fastscrolling", true)) {
                        fragmentInstance.binding!!.scriptView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    } else {
                        fragmentInstance.binding!!.scriptView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    }
                } catch (error: IllegalStateException) {
                    Log.e("DaldaLix/SVF", error.toString())
                }
            }
        }
        /**
         * Shows the script's output after a load or reformat. It slides the bottom bar back, marks
         * the script loaded, attaches the shared callbacks again and loads the output. With
         * scriptLoaded true (from GetScriptTask) it notifies OnUpdatedScriptListener and caches
         * freshly rendered output; with false (from a reformat task) it caches output not yet
         * cached and shows a tinted snackbar. Any exception is logged.
         */
        fun loadWebView(fragmentInstance: ScriptViewFragment, reloadFromFile: Boolean) {
            MainScope().launch {
                ObjectAnimator.ofFloat(fragmentInstance.binding!!.viewBottomBar, "translationY", 0f).apply {
                    duration = 500
                }.start()
            }
            fragmentInstance.script!!.isLoaded = true
            applyFullscreenOnLoad(fragmentInstance)
            try {
                fragmentInstance.binding!!.scriptView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                if (!reloadFromFile) {
                    // runBlocking waits for the marker load to finish before the method continues.
                    runBlocking {
                        fragmentInstance.binding!!.scriptView.loadHtmlWithBlueMarkers(fragmentInstance.requireActivity().application, fragmentInstance.script?.output)
                    }
                }
                // A freshly rendered script starts at the top.
                if (!reloadFromFile)
                    resetSavedScrollProgress(fragmentInstance)
                // lastProgressPercent is read again from the stored preference, after
                // resetSavedScrollProgress when the output is freshly rendered.
                fragmentInstance.lastProgressPercent = fragmentInstance.prefs.getFloat("lastProgressPercent", 0.0f).toDouble()
                // The companion's scroll, scroll-stop and seekbar listeners are attached to the
                // views of the current binding.
                fragmentInstance.binding!!.scriptView.setOnScrollChangedCallback(mOnScrollChangedCallback)
                fragmentInstance.binding!!.scriptView.setOnScrollStoppedListener(mOnScrollStoppedListener)
                fragmentInstance.binding!!.seekbar.setOnSeekBarChangeListener(mySeekBarListener)
                // The output is then loaded as plain UTF-8 HTML with no base URL.
                fragmentInstance.binding!!.scriptView.loadDataWithBaseURL(null, fragmentInstance.script!!.output, "text/html", "utf-8", null)
                if (fragmentInstance.scriptLoaded) {
                    monUpdatedScriptListener.onScriptUpdated()
                    if (!reloadFromFile)
                        CacheAddTask(fragmentInstance).execute()
                }
                else {
                    if (!fragmentInstance.script!!.isCached)
                        CacheAddTask(fragmentInstance).execute()
                    val toastString = fragmentInstance.getString(R.string.toast_formatted)
                    val color = ContextCompat.getColor(fragmentInstance.requireContext(), R.color.floating_action_button)
                    val snackBar = Snackbar.make(fragmentInstance.requireActivity().findViewById(android.R.id.content), toastString, Snackbar.LENGTH_LONG)
                    val snackBarView = snackBar.view as Snackbar.SnackbarLayout
                    snackBarView.backgroundTintList = ColorStateList.valueOf(color)
                    val textView =
                        (snackBarView.getChildAt(0) as SnackbarContentLayout).messageView
                    textView.setTextColor(Color.WHITE)
                    // While the snackbar shows, the floating buttons get the accent colour with
                    // white icons; once it is dismissed, their tints become fully transparent.
                    snackBar.addCallback(object : Snackbar.Callback() {
                        override fun onShown(sb: Snackbar?) {
                            super.onShown(sb)
                            CoroutineScope(Dispatchers.Main).launch {
                                val buttonColor = ContextCompat.getColor(fragmentInstance.requireContext(), R.color.floating_action_button)
                                fragmentInstance.binding!!.scrollUpButton.setImageDrawable(
                                    ContextCompat.getDrawable(fragmentInstance.requireContext(), R.drawable.ic_baseline_arrow_drop_up_24)
                                )
                                fragmentInstance.binding!!.scrollUpButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
                                fragmentInstance.binding!!.scrollUpButton.backgroundTintList = ColorStateList.valueOf(buttonColor)
                                fragmentInstance.binding!!.editButton.setImageDrawable(
                                    ContextCompat.getDrawable(fragmentInstance.requireContext(), R.drawable.ic_baseline_edit_24)
                                )
                                fragmentInstance.binding!!.editButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
                                fragmentInstance.binding!!.editButton.backgroundTintList = ColorStateList.valueOf(buttonColor)
                                fragmentInstance.binding!!.scrollUpLeftButton.setImageDrawable(
                                    ContextCompat.getDrawable(fragmentInstance.requireContext(), R.drawable.ic_baseline_keyboard_arrow_left_24)
                                )
                                fragmentInstance.binding!!.scrollUpLeftButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
                                fragmentInstance.binding!!.scrollUpLeftButton.backgroundTintList = ColorStateList.valueOf(buttonColor)
                                fragmentInstance.binding!!.scrollDownButton.setImageDrawable(
                                    ContextCompat.getDrawable(fragmentInstance.requireContext(), R.drawable.ic_baseline_arrow_drop_down_24)
                                )
                                fragmentInstance.binding!!.scrollDownButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
                                fragmentInstance.binding!!.scrollDownButton.backgroundTintList = ColorStateList.valueOf(buttonColor)
                            }
                        }
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            CoroutineScope(Dispatchers.Main).launch {
                                fragmentInstance.binding!!.scrollUpButton.imageTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                                fragmentInstance.binding!!.scrollUpButton.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                                fragmentInstance.binding!!.editButton.imageTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                                fragmentInstance.binding!!.editButton.foregroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                                fragmentInstance.binding!!.scrollUpLeftButton.imageTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                                fragmentInstance.binding!!.scrollUpLeftButton.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                                fragmentInstance.binding!!.scrollDownButton.imageTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                                fragmentInstance.binding!!.scrollDownButton.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                            }
                        }
                    })
                    // SnackbarLiftCallback is added as a second callback on the same snackbar.
                    snackBar.addCallback(SnackbarLiftCallback(fragmentInstance))
                    snackBar.show()
                }
            }
            catch (err: Exception) {
                Log.e("DaldaLix/SVF", "Error loading/reformatting the web view.", err)
                // Returning here skips enabling the seekbar, so it stays disabled after a failure.
                return
            }
            try {
                fragmentInstance.binding!!.seekbar.isEnabled = true
            }
            catch (err: Exception) {
                Log.e("DaldaLix/SVF", "Error loading/reformatting the web view.", err)
            }
        }
    }
    /**
     * Called at the end of onViewCreated.
     */
    interface OnLoadedListener {
        fun onLoaded()
    }
    /**
     * Called from loadWebView after a load through GetScriptTask.
     */
    interface OnUpdatedScriptListener {
        fun onScriptUpdated()
    }
    interface OnLoadOnDeckListener {
        fun onLoadOnDeck()
    }
}
