/*
 * Builds and shows a dialog whose body is the brazil_sub_notice string, rendered from HTML in a
 * padded text view and themed by AlertDialogTheme.
 */
package com.daldalix.daldalix

import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

/**
 * Non-cancelable dialog: only the positive button, which runs onClickListener, closes it.
 */
fun showBrazilNotice(scriptViewFragment: ScriptViewFragment, onClickListener: DialogInterface.OnClickListener,) {
    // requireContext throws IllegalStateException when the fragment has no context, so this must
    // be called while the fragment is attached.
    val message = MaterialTextView(scriptViewFragment.requireContext(), null)
    message.text = HtmlCompat.fromHtml(scriptViewFragment.getString(R.string.brazil_sub_notice), HtmlCompat.FROM_HTML_MODE_LEGACY)
    // Padding is given in pixels, 36 on every side, and is not scaled by screen density.
    message.setPadding(36, 36, 36, 36)
    // Makes links in the HTML notice text clickable.
    message.movementMethod = LinkMovementMethod.getInstance()
    val dialog = MaterialAlertDialogBuilder(
        scriptViewFragment.requireContext(),
        R.style.AlertDialogTheme
    )
        .setView(message)
        .setCancelable(false)
        .setPositiveButton(R.string.rate_sorry_got_it, onClickListener)
        .create()
    dialog.show()
}
