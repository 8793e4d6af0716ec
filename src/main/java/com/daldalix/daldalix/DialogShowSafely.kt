/*
 * Shows a dialog and logs any exception from show instead of rethrowing it.
 */
package com.daldalix.daldalix

import android.util.Log
import androidx.appcompat.app.AlertDialog

fun showDialogSafely(dialog: AlertDialog, daldaLix: DaldaLix) {
    try {
        dialog.show()
    } catch(e: Exception) {
        Log.e("DaldaLix", daldaLix.getString(R.string.error), e)
    }
}
