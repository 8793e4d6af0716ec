package unnamed

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.ValueCallback
import android.widget.Toast
import com.daldalix.daldalix.PrintDoer

/* call print */
class PrintResultCallback(val printer: PrintDoer, val title: String?) : ValueCallback<String> {
    /**
     * The evaluated value is ignored. This callback only starts the print job.
     */
    override fun onReceiveValue(value: String?) {
        val activity = printer.activity
        try {
            // Throws if webView is null. The catch below then shows that error as a toast.
            // The snippets have run, so JavaScript goes off again.
            printer.webView!!.settings.javaScriptEnabled = false
            val adapter = printer.webView!!.createPrintDocumentAdapter(title + ".pdf")
            printer.adapterWrapper = printer.PrintDocumentAdapterWrapper(adapter)
            // Get a PrintManager instance
            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printer.printJob = printManager.print(title, printer.adapterWrapper!!,
                PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(if ("1" == printer.prefs.getString("paperSize", "1"))
                        PrintAttributes.MediaSize.NA_LETTER else PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build())
        } catch (e: Exception) {
            // Any failure is only shown to the user. No print job is started.
            Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
