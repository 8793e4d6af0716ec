/*
 * On a dialog click, stores readPrintMessage as true in the printer's preferences through a fresh
 * editor, then prints the title and body with the cleanPageBreaks flag.
 */
package unnamed

import android.content.DialogInterface
import com.daldalix.daldalix.PrintDoer

class PrintDialogClickListener(val printer: PrintDoer, val title: String?, val body: String, val cleanPageBreaks: Boolean) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        printer.prefsEditor = printer.prefs.edit()
        printer.prefsEditor.putBoolean("readPrintMessage", true)
        printer.prefsEditor.apply()
        printer.printScript(title, body, cleanPageBreaks)
    }
}
