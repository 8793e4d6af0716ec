/*
 * Renders screenplay HTML in an offscreen WebView, restyles it with JavaScript from the user's
 * preferences and hands it to printing, optionally after a one-time notice dialog. confirmAndPrint
 * is the entry point: it sets the printing flag and then either shows the notice or calls
 * printScript directly. printScript builds the WebView, and its onPageFinished handler runs the
 * styling snippets in order, ending with PrintResultCallback. The fields webView, printJob,
 * adapterWrapper and printing hold the state of the current job. reset clears them all, either
 * when a print finishes through the wrapper's onFinish or when printScript fails.
 */
package com.daldalix.daldalix

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.webkit.WebViewClientCompat
import com.daldalix.daldalix.databinding.PrintDialogBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import unnamed.PrintDialogClickListener
import unnamed.PrintDismissListener
import unnamed.PrintResultCallback

class PrintDoer(val activity: FragmentActivity) {

    // Inflates the print notice layout directly; confirmAndPrint uses PrintDialogBinding instead.
    private fun inflateDialogViewInline(): View {
        val inflater: LayoutInflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.print_dialog, null, false)
        return dialogView
    }
    /**
     * Held for the whole job so the WebView is not collected while the page is styled and printed;
     * cleared by reset.
     */
    var webView: ScriptWebView? = null
    /**
     * While non-null, printScript refuses to start another job and shows the print error instead.
     */
    var printJob: PrintJob? = null
    var adapterWrapper: PrintDocumentAdapterWrapper? = null
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
    var prefsEditor: SharedPreferences.Editor = prefs.edit()
    /**
     * Re-entry guard for confirmAndPrint; only reset sets it back to false.
     */
    var printing = false

    @SuppressLint("NewApi")
    abstract class PrintDocumentAdapterDecorator : PrintDocumentAdapter() {

        override fun onLayout(
            oldAttributes: PrintAttributes,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal,
            layoutResultCallback: PrintDocumentAdapter.LayoutResultCallback,
            metadata: Bundle
        ) {
            throw NullPointerException()
        }

        override fun onWrite(
            pages: Array<PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: PrintDocumentAdapter.WriteResultCallback
        ) {
            throw NullPointerException()
        }
    }

    /**
     * Wraps another adapter to add user feedback: finishing shows a toast and frees this PrintDoer
     * for the next job, and layout or write exceptions become an error toast instead of
     * propagating.
     */
    @SuppressLint("NewApi")
    inner class PrintDocumentAdapterWrapper(val adapter: PrintDocumentAdapter) :
        PrintDocumentAdapter() {
        override fun onFinish() {
            adapter.onFinish()
            Toast.makeText(activity, "Completed!", Toast.LENGTH_LONG).show()
            // Without this, printJob and printing would stay set and every later print request
            // would be ignored or rejected.
            reset()
        }

        override fun onLayout(
            oldAttributes: PrintAttributes,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal,
            layoutResultCallback: PrintDocumentAdapter.LayoutResultCallback,
            bundle: Bundle
        ) {
            // A caught exception is only reported by toast; layoutResultCallback is left to
            // whatever the wrapped adapter did before it threw.
            try {
                adapter.onLayout(
                    oldAttributes,
                    newAttributes,
                    cancellationSignal,
                    layoutResultCallback,
                    bundle
                )
            } catch (e: Exception) {
                Toast.makeText(activity, activity.getString(R.string.printError), Toast.LENGTH_LONG).show()
            }
        }

        override fun onWrite(
            pageRanges: Array<PageRange>,
            parcelFileDescriptor: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            writeResultCallback: PrintDocumentAdapter.WriteResultCallback
        ) {
            try {
                adapter.onWrite(
                    pageRanges,
                    parcelFileDescriptor,
                    cancellationSignal,
                    writeResultCallback
                )
            } catch (e: Exception) {
                Toast.makeText(activity, activity.getString(R.string.printError), Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * Called from the wrapper's onFinish and from printScript's failure path, so both a finished
     * job and a failed one allow a new print.
     */
    fun reset() {
        printJob = null
        adapterWrapper = null
        webView = null
        printing = false;
    }

    fun printScript(title: String?, body: String?, cleanPageBreaks: Boolean) {
        var toastText: String? = null
        if (printJob != null) {
            toastText = activity.getString(R.string.printError)
        } else {
            try {
                webView = ScriptWebView(activity).apply {
                    lastScrollTime = -1L
                }

                // On debuggable builds the page can be inspected with remote WebView debugging
                // while the styling runs.
                if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                    WebView.setWebContentsDebuggingEnabled(true)
                }

                // Fixed font sizes and a 100% text zoom keep the printed layout from following the
                // user's text scaling, and network loads are blocked so only the supplied HTML and
                // local assets render.
                webView!!.settings.apply {
                    blockNetworkLoads = true
                    loadWithOverviewMode = true
                    defaultFontSize = 12
                    defaultFixedFontSize = 12
                    textZoom = 100
                    useWideViewPort = true
                    cacheMode = WebSettings.LOAD_NO_CACHE
                }

                webView!!.webViewClient = object : WebViewClientCompat() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        // Returning true stops the WebView from loading, so navigations started by
                        // a user gesture are not followed inside this WebView, while ones without
                        // a gesture load normally.
                        return request.hasGesture()
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        // JavaScript is on only while these snippets run; the print callback of
                        // the last one switches it off again.
                        webView!!.settings.javaScriptEnabled = true

                        // Disable the "view" element and set the script font
                        webView!!.evaluateJavascript(
                            "document.getElementById(\"view\").disabled=true;",
                            null
                        )
                        webView!!.evaluateJavascript(
                            "document.body.style.fontFamily=\"CourierPrime\";",
                            null
                        )
                        // Backslashes are escaped before quotes so the backslash added for a quote
                        // is not doubled; for example, a"b becomes a\"b inside the JavaScript
                        // string.
                        webView!!.evaluateJavascript(
                            "document.title=\"${
                                title?.replace(
                                    "\\",
                                    "\\\\"
                                )?.replace(
                                    "\"",
                                    "\\\""
                                )
                            }\";", null
                        )
                        // When the document has no script-title element, page1 is kept from
                        // getting a page break before it.
                        webView!!.evaluateJavascript(
                            "if (!document.getElementById(\"script-title\")) {" +
                                    "document.getElementById(\"page1\").style.pageBreakBefore=\"avoid\";" +
                                    "};",
                            null
                        )

                        // Only clean page breaks if requested
                        if (cleanPageBreaks) {
                            // getElementsByClassName returns a live collection, so renaming each
                            // element's class removes it from elems and the loop ends once the
                            // list is empty.
                            webView!!.evaluateJavascript(
                                "var elems; " +
                                        "elems = document.getElementsByClassName('page-break'); " +
                                        "while (elems.length) { elems[0].className=\"page-break-clean\";}",
                                null
                            )
                        }

                        if (prefs.getBoolean("boldsluglines", false)) {
                            webView!!.evaluateJavascript(
                                "var i, elems; " +
                                        "elems = document.getElementsByClassName('scene-heading') ; " +
                                        "for (i=0;i<elems.length;i++) {elems[i].style.fontWeight='bold';}",
                                null
                            )
                        }

                        if (prefs.getBoolean("boldtransitions", false)) {
                            webView!!.evaluateJavascript(
                                "var i, elems; " +
                                        "elems = document.getElementsByClassName('transition') ; " +
                                        "for (i=0;i<elems.length;i++) {elems[i].style.fontWeight='bold';}",
                                null
                            )
                        }

                        // Set watermark
                        val wmCode = if (prefs.getString("watermarkText", "")!!.isNotEmpty()) {
                            """
                                        var wm = document.getElementById("wm");wm.innerHTML = "${TextUtils.htmlEncode(prefs.getString("watermarkText".trim(), ""))}";var chars = wm.textContent.length;if (chars > 0) {    var newsize = 90 / chars;    wm.style.fontSize = newsize.toString() + "em";}wm.style.maxWidth = '49%';
                                        
                                        """.trimIndent()
                        } else {
                            "var wm = document.getElementById('wm');" +
                                    "wm.innerHTML = '';"
                        }

                        // The font size is 90 divided by the watermark's character count in em, so
                        // a 9-character watermark gets 10em and a 30-character one gets 3em. An
                        // empty preference clears the watermark element instead.
                        webView!!.evaluateJavascript(wmCode, null)

                        // Take away the background image so the print is white
                        webView!!.evaluateJavascript(
                            "document.getElementsByTagName('article')[0].style.backgroundImage=\"none\";",
                            null
                        )

                        // Enable the "paper" element, then hand over to the print callback
                        webView!!.evaluateJavascript(
                            "document.getElementById(\"paper\").disabled=false;",
                            PrintResultCallback(this@PrintDoer, title)
                        )

                    }

                }

                // The asset base URL lets relative references in the HTML resolve to the app's
                // bundled assets. Styling and printing then continue asynchronously in
                // onPageFinished.
                webView!!.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "UTF-8", null)
                // Returning here skips the error toast and reset below, which run only when a job
                // is already active or setup threw.
                return
            } catch (e: Exception) {
                toastText = e.message
            }
        }
        Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show()
        reset()
    }

    fun confirmAndPrint(title: String?, body: String, cleanPageBreaks: Boolean) {
        // A second call while a job or the notice dialog is active is ignored.
        if (printing) return
        printing = true;
        // The notice is shown until the readPrintMessage preference is true. The OK listener
        // receives the same arguments so that it can start the print, and the dismiss listener
        // receives this PrintDoer.
        if (!prefs.getBoolean("readPrintMessage", false)) {
            // Show the print notice dialog before printing
            val builder = MaterialAlertDialogBuilder(activity, R.style.AlertDialogTheme)
            val dialogView = PrintDialogBinding.inflate(activity.layoutInflater).root

            // Add the button
            builder
                .setView(dialogView)
                .setPositiveButton(
                    activity.getString(R.string.printdoer_read_dialog_ok),
                    PrintDialogClickListener(this, title, body, cleanPageBreaks)
                )
                .setOnDismissListener(
                    PrintDismissListener(
                        this
                    )
                )


            // Create the AlertDialog object and show it
            val dialog: Dialog = builder.create()
            // The custom window animation has to be set on the created dialog before it is shown.
            dialog.window!!.attributes?.windowAnimations = R.style.dialog_animation
            dialog.show()
        } else {
            printScript(title, body, cleanPageBreaks)
        }
    }
}
