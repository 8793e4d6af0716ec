/*
 * Cancels the given dialog on a view click; every type value ends in the same cancel() call.
 */
package unnamed

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissClickListener(
    val dialog: AlertDialog,
    val type: Int): View.OnClickListener {
    override fun onClick(view: View) {
        when(type) {
            0 -> dialog.cancel()
            else -> dialog.cancel()
        }
    }
}
