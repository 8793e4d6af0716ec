package com.daldalix.daldalix

import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

/**
 * Shows a modal alert using a [MaterialAlertDialogBuilder]
 *
 * @param activity the [DaldaLix] instance to use.
 * @param message message to show in the body of the alert
 * @param listener [DialogInterface.OnClickListener] to call when OK is clicked
 */
fun showAlert(activity: DaldaLix, message: String, listener: DialogInterface.OnClickListener) {
    val messageView = MaterialTextView(activity, null)
    // Legacy mode parses the message as HTML, so callers may pass markup such as links.
    messageView.text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
    messageView.setPadding(36, 36, 36, 36)
    // Without LinkMovementMethod, links in the parsed HTML would show but not respond to taps.
    messageView.movementMethod = LinkMovementMethod.getInstance()
    messageView.setTextColor(ContextCompat.getColor(activity, android.R.color.white))
    messageView.setLinkTextColor(ContextCompat.getColor(
        activity,
        R.color.white_transparent_color
    ))

    val builder = MaterialAlertDialogBuilder(activity, R.style.AlertDialogTheme)
    builder.setView(messageView)
    // OK is the only button, and the listener runs only when it is clicked.
    builder.setPositiveButton("OK", listener)
    val alert = builder.create()
    alert.show()
}
