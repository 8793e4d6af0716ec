/*
 * Lets the user pick a screenplay file, compares its text against the app's current script, and
 * shows the differences as paginated HTML in a WebView. Each onResume opens a file picker while
 * selectedUri is null. A picked uri goes to checkFileSizeAndLoad, which either warns about size or
 * calls startComparison. That method reads the file, then runs a MarkupTask over the two texts.
 * The task's onPostExecute stores the raw result in diffResult and loads the page built by
 * buildPrintHtml. selectedUri, progressDialog and markupTask carry state between the lifecycle
 * callbacks and the task.
 */
package com.daldalix.daldalix.compare

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature
import com.daldalix.daldalix.AdManager
import com.daldalix.daldalix.CoroutinesAsyncTask
import com.daldalix.daldalix.DaldaLixApplication
import com.daldalix.daldalix.FNPaginator
import com.daldalix.daldalix.PrintDoer
import com.daldalix.daldalix.R
import com.daldalix.daldalix.databinding.ScriptcomparelayoutBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.util.Locale
import kotlinx.parcelize.Parcelize
import unnamed.ActionClickListener
import unnamed.DelegatingCallback
import unnamed.DialogActionListener
import unnamed.PrefFlagClickListener

@Parcelize
class ScriptCompareActivity(
    var diffResult: String? = null,
    var noAdsSubscribed: Boolean = false
) : AppCompatActivity(), Parcelable {
    /**
     * Assigned in onCreate; setupAdsAndFullscreen and MarkupTask both dereference it, so neither
     * may run before onCreate.
     */
    private lateinit var binding: ScriptcomparelayoutBinding
    /**
     * Stays null until a pick succeeds, and onResume relaunches the picker for as long as it is
     * null.
     */
    var selectedUri: Uri? = null
    var printDoer: PrintDoer? = null
    private val adManager = AdManager()
    /**
     * Set and cleared by readFileText, and checked in onResume to redisplay the dialog after a
     * pause.
     */
    private var progressDialog: AlertDialog? = null
    private var markupTask: MarkupTask? = null

    @SuppressLint("WebViewApiAvailability")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        window.setAllowEnterTransitionOverlap(true)
        
        // Inflate the layout and bind its views
        binding = ScriptcomparelayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // let's make sure we have a dark theme!
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
            // Algorithmic darkening is applied only when the WebView reports the feature and the
            // platform is at least API 29.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(binding.diffView.settings, true)
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(binding.diffView.settings, WebSettingsCompat.FORCE_DARK_ON)
            }
        }

        // Web links inside the diff open in an external viewer instead of replacing the diff page.
        binding.diffView.webViewClient = object : WebViewClientCompat() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only http and https are sent out with ACTION_VIEW. Returning true stops the
                // WebView from loading them; any other scheme returns false and the WebView
                // handles it itself.
                return if (Uri.parse(request.url.toString()).scheme == "http" || Uri.parse(request.url.toString()).scheme == "https") {
                    val openURL = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                    // On API 32 and above the external activity starts with a scene-transition
                    // bundle built from this activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                        startActivity(openURL, ActivityOptions.makeSceneTransitionAnimation(this@ScriptCompareActivity).toBundle())
                    }else{
                        startActivity(openURL)
                    }
                    true
                } else {
                    false
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // JavaScript is only enabled long enough to hide the first page when there is no title page
                view.settings.javaScriptEnabled = true

                // The page from buildPrintHtml contains an element with id page1 but none with id
                // script-title, so this script hides that first page-break paragraph there.
                view.evaluateJavascript(
                    "if (!document.getElementById(\"script-title\")) {" +
                            "document.getElementById(\"page1\").style.display=\"none\";" +
                            "};", null
                )

                view.settings.javaScriptEnabled = false
            }
        }

        binding.printdiffbutton.show()
        binding.printdiffbutton.setOnClickListener(ActionClickListener(4, this))

        // Remote WebView debugging is switched on only when the app's manifest marks it
        // debuggable. The setting is process-wide.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        if (supportActionBar != null){
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The extra is compared as a string: only the exact value "true" sets the flag, and a
        // missing extra gives false. It is passed on to the picker intent and to the ad loader.
        noAdsSubscribed = intent.getStringExtra("isSubscribedToNoAds") == "true"
    }

    public override fun onResume() {
        super.onResume()
        // Ads and immersive mode are reapplied on every resume, because leaving the activity can
        // bring back the system bars.
        setupAdsAndFullscreen()
        // A cancelled picker finishes this screen; the picker is not opened again.
        if(selectedUri == null && !isFinishing) {
            val useDocumentsProvider = (application as DaldaLixApplication).hasMediaDocumentsProvider()
            // The choice of picker depends on the application's hasMediaDocumentsProvider. When it
            // is true, the system document picker is used with several MIME types, since fountain
            // files are often labelled plain text or generic binary. Otherwise an app-internal
            // ACTION_PICK intent, restricted to this package, is used.
            val intent: Intent = if (useDocumentsProvider) {
                Intent(Intent.ACTION_OPEN_DOCUMENT).also { intent ->
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
                    // Fountain MIME types
                    intent.type = "text/fountain"
                    intent.putExtra(
                        Intent.EXTRA_MIME_TYPES, arrayOf(
                            "text/fountain",
                            "application/fountain",
                            "text/plain",
                            "application/octet-stream",
                        )
                    )
                }
            } else {
                Intent("com.daldalix.ACTION_PICK").also { intent ->
                    intent.action = "com.daldalix.ACTION_PICK"
                    intent.setPackage("com.daldalix.daldalix")
                    intent.putExtra("isSubscribedToNoAds", noAdsSubscribed.toString())
                }
            }
            filePickerLauncher.launch(intent)
        }
        // The dialog is shown again only while a task is running and the activity's own field
        // still holds a dialog. The task keeps its separate dialog, created in onPreExecute.
        if (markupTask != null && markupTask!!.status == CoroutinesAsyncTask.Status.RUNNING && progressDialog != null) {
            progressDialog!!.show()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screen rotation and other handled config changes reload the ad and reapply the
        // fullscreen flags.
        setupAdsAndFullscreen()
    }

    private fun setupAdsAndFullscreen() {
        adManager.loadAd(this, binding.adViewCompareLayout, getString(R.string.ad_unit_compare_native), noAdsSubscribed)
        // Set it to full screen
        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(
                "fullscreenmode", true)
        ) {
            window.decorView.systemUiVisibility =
                // Hide the system bars; they come back temporarily on a swipe
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE
        }
    }

    /**
     * Registered as a property initializer, so the registration happens during construction. The
     * result API requires it to happen before the activity reaches STARTED.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), DelegatingCallback(2, this))

    /** The activity's own shorter result handler; the launcher uses DelegatingCallback kind 2, which also takes the grant. */
    @Suppress("unused")
    private val filePickerResult = ActivityResultCallback<ActivityResult> { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val selectedUri = result.data?.data
                this.selectedUri = selectedUri
                if (selectedUri != null) {
                    checkFileSizeAndLoad(selectedUri)
                }
            } else {
                Handler(Looper.getMainLooper()).postDelayed({
                    finish()
                }, 1000) //wait for 1 seconds
            }
        }

    public override fun onDestroy() {
        // Unregistered before super.onDestroy so the launcher releases its callback together with
        // this activity.
        filePickerLauncher.unregister()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Dismissed here so no dialog window outlives the paused activity; onResume may show it
        // again.
        progressDialog?.dismiss()
    }

    fun checkFileSizeAndLoad(uri: Uri) {
        val script = (application as DaldaLixApplication).currentScript
        // Collection is requested before sampling freeMemory, so the estimate counts less garbage
        // that is already unreachable.
        System.gc() // Clear memory
        val foundFileSize: Long = script.getFileSize(uri)
        val freeMem = Runtime.getRuntime().freeMemory()
        
        // A file is treated as large when it exceeds 5,000,000 bytes or when three times its size
        // exceeds free heap. For example, a 2,000,000-byte file with 5,000,000 bytes free gives
        // 6,000,000 > 5,000,000, so the warning is shown.
        if (foundFileSize > 5000000L || 3 * foundFileSize > freeMem) {
            // Large file
            val scriptFile: String = script.getFileName(uri)
            val largeFileAlert: AlertDialog.Builder =
                MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            largeFileAlert.setTitle("$scriptFile is big!")
            // Both sizes are shown in MiB with up to two decimals, e.g. 2,000,000 / 1,048,576 is
            // formatted as 1.91.
            largeFileAlert.setMessage(
                String.format(
                    getString(R.string.dialog_large_file),
                    DecimalFormat("###0.##").format(foundFileSize / 1048576.0),
                    DecimalFormat("###0.##").format(freeMem / 1048576.0)
                )
            )
            largeFileAlert.setNegativeButton(
                getString(android.R.string.cancel),
                PrefFlagClickListener(2, this@ScriptCompareActivity)
            )
            // The positive button's listener receives the uri, so the comparison can go ahead from
            // the dialog.
            largeFileAlert.setPositiveButton(
                getString(android.R.string.ok),
                DialogActionListener(this, 0, uri)
            )
            val alertDialog = largeFileAlert.create()
            alertDialog.show()
        } else {
            startComparison(uri)
        }
    }

    fun startComparison(uri: Uri) {
        val script = (applicationContext as DaldaLixApplication).currentScript
        try {
            // Index 0 is the current script and index 1 is the picked file. doInBackground relies
            // on this order.
            val diffStrings = arrayOf(
                script.text,                               // Left side of comparison
                readFileText(uri)  // Right side of comparison
            )
            // progressDialog is null at this point, because readFileText clears it on every return
            // path. The task builds its own dialog in onPreExecute.
            val task = MarkupTask(this@ScriptCompareActivity, progressDialog)
            task.execute(*diffStrings)
            markupTask = task
        } catch (e: Exception) {
            // Read failures do not reach this catch, because readFileText returns an error string
            // instead of throwing. This path covers failures while building or starting the task.
            val errorMsg: String = "Error: ${getString(R.string.calculating_differences)}!<p/>$e"
            binding.diffView.loadDataWithBaseURL("file:///android_asset/", errorMsg, "text/html", "UTF-8", null)
        }
    }

    /**
     * Returns the file as UTF-8 text with "\n" appended after every line, so "A\r\nB" comes back
     * as "A\nB\n". On failure it returns a message string, never throws, and always clears
     * progressDialog.
     */
    private fun readFileText(uri: Uri): String {
        return try {
            val dialogTitle = getString(R.string.compare_screenplays)
            val dialogMessage = getString(R.string.Please_wait)
            progressDialog = createProgressDialog(this, this, dialogTitle, dialogMessage)
            progressDialog!!.show()
            
            var strFileContents = StringBuilder()
            // Both the resolver and the opened stream are force-unwrapped. A provider that returns
            // null raises an exception, which the outer catch turns into the error message.
            val inputStream = contentResolver!!.openInputStream(uri)!!
            val streamReader = InputStreamReader(inputStream, Charset.forName("UTF-8"))
            val reader = BufferedReader(streamReader, 8192) // Use 8K buffer
            try {
                var inputString: String?
                while (reader.readLine().also { inputString = it } != null) {
                    strFileContents.append(inputString).append("\n")
                }
            } catch (e: Exception) {
                Log.e("DaldaLix", getString(R.string.error_cant_read_file_message), e)
                System.gc() // Clear memory
                // Text already read is discarded, so a partial file is never compared. The result
                // starts with "Error!" followed by the exception's message.
                strFileContents = StringBuilder()
                strFileContents.append("Error!").append(e.localizedMessage)
                progressDialog?.dismiss()
                progressDialog = null
            }
            inputStream.close()
            reader.close()
            progressDialog?.dismiss()
            progressDialog = null
            strFileContents.toString()
        } catch (e: Exception) {
            Log.e("DaldaLix", getString(R.string.error_cant_read_file_message), e)
            System.gc() // Clear memory
            progressDialog?.dismiss()
            progressDialog = null
            getString(R.string.error_cant_read_file_message) + e.localizedMessage
        }
    }

    /**
     * Runs the comparison through the execute / onPreExecute / doInBackground / onPostExecute
     * hooks of CoroutinesAsyncTask. The activity is held through a WeakReference, and the task
     * dereferences it with !! in each hook.
     */
    class MarkupTask(activity: ScriptCompareActivity, activityProgressDialog: AlertDialog?) : CoroutinesAsyncTask<String, Void, String>() {
        private val activityRef: WeakReference<ScriptCompareActivity>? = WeakReference(activity)
        var progressDialog: AlertDialog? = activityProgressDialog

        private val diffTimeout: Float
        private val diffEditCost: Int
        private val matchThreshold: Float
        private val matchDistance: Int
        private val semanticMatch: Boolean

        /**
         * Preferences are read once, when the task is built, so changes made while a comparison
         * runs do not affect it.
         */
        init {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
            diffTimeout = sharedPreferences.getFloat("diff_timeout", 60.0f)
            diffEditCost = sharedPreferences.getInt("diff_editcost", 6)
            matchThreshold = sharedPreferences.getFloat("match_threshold", 0.5f)
            matchDistance = sharedPreferences.getInt("match_distance", 1000)
            semanticMatch = sharedPreferences.getBoolean("match_semantic", true)
        }

        override suspend fun doInBackground(vararg params: String): String {
            // Anything other than exactly two texts returns this message as the result, and that
            // message is then rendered like a diff.
            if (params.size != 2) {
                return "Need two screenplays to compare."
            }
            return try {
                val diffMatchPatch = DiffMatchPatch()
                diffMatchPatch.timeout = diffTimeout
                // The picked file's text is the first argument and the current script the second,
                // the reverse of the params order.
                val diff = diffMatchPatch.diffMain(params[1], params[0])
                // With match_semantic at its default of true, cleanupSemantic runs over the diff
                // before it is converted to a string.
                if (semanticMatch) {
                    DiffMatchPatch.cleanupSemantic(diff)
                }
                DiffMatchPatch.diffToString(diff)
            } catch (e: Exception) {
                "Error: ${if (activityRef == null) "" else activityRef.get()!!.getString(R.string.calculating_differences) + e}"
            }
        }

        override fun onPreExecute() {
            val activity = activityRef!!.get()
            val dialogTitle = activity!!.resources.getString(R.string.compare_screenplays)
            val dialogMessage = activity.resources.getString(R.string.calculating_differences)
            // Replaces whatever dialog the constructor received, so onPostExecute dismisses the
            // dialog created here.
            progressDialog = createProgressDialog(activity, activity, dialogTitle, dialogMessage)
            progressDialog!!.show()

            val strHTML = "<b>${activity.resources.getString(R.string.compare_screenplays)}</b>"
            // A bold placeholder title occupies the WebView until the result page replaces it.
            activity.binding.diffView.loadDataWithBaseURL("file:///android_asset/", strHTML, "text/html", "UTF-8", null)
        }

        override fun onPostExecute(result: String) {
            val activity = activityRef!!.get()
            // The raw diff string is kept on the activity separately from the rendered HTML.
            activity!!.diffResult = result
            val webView = activity.binding.diffView
            val str = activity.buildPrintHtml(result)
            webView.loadDataWithBaseURL("file:///android_asset/", str, "text/html", "UTF-8", null)
            if (progressDialog != null) progressDialog!!.dismiss()
        }
    }

    /**
     * Splits the diff into lines and wraps them in page-break paragraphs whose ids are page1,
     * page2 and so on. A new page starts once the running height reaches the page limit; the
     * counter restarts at zero and the line that crossed the limit opens the new page. Exceptions
     * become an "Error: ..." string instead of HTML.
     */
    fun buildPrintHtml(screenplayDiff: String?): String {
        val sb = StringBuilder()
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val paperSize = prefs.getString("paperSize", "1")!!
        // The paperSize preference defaults to "1". Only "2" selects the taller 626 limit; every
        // other value uses 576.
        val pgHeight: Int = if (paperSize == "2")
            626
        else
            576
        val pageNumber = 1
        var pageUsed = 0
        var currentPage = 1
        // The page number fills both the id and the visible text, e.g. id='page1' showing 1. It is
        // followed by an open action paragraph that later lines are appended into.
        sb.append(
            String.format(
                Locale.getDefault(), "<p class='page-break' id='page%d'>%s</p>%n<p class=\"action\">",
                pageNumber, pageNumber
            )
        )
        try {
            val lines = screenplayDiff!!.split("\n").toTypedArray() // split to array by new line
            for (line in lines) {
                // The line's height is measured on its text with the HTML markup removed, while
                // the marked-up line itself is what gets appended.
                val newString = HtmlCompat.fromHtml(line, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                val charCount = 432
                pageUsed += FNPaginator.measureHeight(newString, charCount)
                if (pageUsed < pgHeight) {
                    sb.append(line)
                } else { //let's split to the next page
                    currentPage++
                    sb.append(
                        java.lang.String.format(
                            Locale.getDefault(),
                            "</p><p class='page-break' id='page%d'>%s</p>%n<p class=\"action\">",
                            currentPage,
                            currentPage
                        )
                    )
                    sb.append(line)
                    pageUsed = 0
                }
            }
        } catch (e: NoSuchElementException) {
            return "Error: ${e.localizedMessage}"
        } catch (e: Exception) {
            return "Error: ${e.localizedMessage}"
        }

        // The print stylesheet starts disabled and the screen stylesheet is active. The final
        // "</p>" closes the action paragraph left open by the last page header.
        val myHtml =
            ("<!DOCTYPE html>\n"
                    + "<html>\n"
                    + "<head>\n"
                    + "<meta name = \"viewport\" content = \"width=device-width, maximum-scale=4\"/>"
                    + "<meta name=\"HandheldFriendly\" content=\"true\" />"
                    + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                    + "<link rel=\"alternative stylesheet\" disabled=\"true\" media=\"print\" type=\"text/css\" href=\"file:///android_asset/css/Print.css\" id=\"paper\" title=\"paper\"/>"
                    + "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"file:///android_asset/css/ScriptCSS.css\" id=\"view\" title=\"view\"/>"
                    + "</head><!--endofstyle-->\n"
                    + "<body>"
                    + "<div id = \"wmcontainer\">"
                    + "<div class=\"watermark\" id=\"wm\"></div>"
                    + "</div>"
                    + "<article>\n"
                    + "<section>\n"
                    + "<div style='position:fixed; top: 50%; left:50%; transform:translate(-50%,-50%)'>${getString(R.string.compare_screenplays)}</div></div>"
                    + "<page-break/>"
                    + sb
                    + "</p>" +
                    "</section></article>" +
                    "</body>\n"
                    + "</html>")
        return myHtml
    }

    companion object {
        /**
         * Builds a non-cancelable dialog holding an indeterminate spinner beside a white text
         * view. The text shows the title in bold large type above the message. The dialog is
         * returned without being shown, so the caller decides when to display it.
         */
        fun createProgressDialog(activity: ScriptCompareActivity, context: Context, title: String?, message: String?): AlertDialog {
            val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context, R.style.ProgressDialogTheme)

            val linearLayout = LinearLayoutCompat(context, null)
            val linearLayoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
            val progressBar = ProgressBar(context)
            val textView = TextView(context)
            linearLayoutParams.gravity = Gravity.CENTER
            linearLayout.orientation = LinearLayoutCompat.HORIZONTAL
            // setPadding takes pixels, so the 32-unit padding appears smaller on denser screens.
            linearLayout.setPadding(32, 32, 32, 32)
            linearLayout.layoutParams = linearLayoutParams
            progressBar.layoutParams = linearLayoutParams
            progressBar.isIndeterminate = true
            textView.setPadding(32, 0, 32, 0)
            // The title and message are inserted into the HTML unescaped, so any markup in either
            // string is interpreted.
            val msg = String.format("<b><big>%s</big></b><p/>%s", title, message)
            textView.text = HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY)
            textView.setTextColor(ContextCompat.getColor(activity, android.R.color.white))

            linearLayout.addView(progressBar) // Initial View Is At Zero Index
            linearLayout.addView(textView) // The TextView Is Now At First Index

            builder.setCancelable(false) // Disable The Ability To Cancel The AlertDialog
            builder.setView(linearLayout) // Set The View Of The AlertDialog

            val alertDialog = builder.create()
            // Shrink the dialog window to wrap its content
            if (alertDialog.window != null) {
                val lp = WindowManager.LayoutParams()
                lp.copyFrom(alertDialog.window!!.attributes)
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                alertDialog.window!!.attributes = lp
            }
            return alertDialog
        }
    }
}
