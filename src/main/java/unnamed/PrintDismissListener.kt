/*
 * Clears the printer's printing flag whenever the dialog is dismissed.
 */
package unnamed

import android.content.DialogInterface
import com.daldalix.daldalix.PrintDoer

class PrintDismissListener(val printer: PrintDoer) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        printer.printing = false
    }
}
