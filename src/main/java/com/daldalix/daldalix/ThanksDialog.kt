package com.daldalix.daldalix

import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.DismissClickListener

/**
 * Displays a thanks dialog and animates the emphasized offers in it.
 *
 * @param [dialog] the [AlertDialog] to show
 * @param [daldaLix] the [DaldaLix] with which to show the thanks message
 */
fun showThanksDialog(dialog: AlertDialog, daldaLix: DaldaLix) {
    val popupBinding = daldaLix.purchaseitempopupBinding
    // The root may still be attached from an earlier dialog, and a view can have only one parent,
    // so it is detached first.
    if (popupBinding.root.parent != null) {
        (popupBinding.root.parent as ViewGroup).removeView(popupBinding.root)
    }
    val thanksMessage = daldaLix.resources.getString(R.string.thanksText)
    val parsedThanksMessage = HtmlCompat.fromHtml(thanksMessage, HtmlCompat.FROM_HTML_MODE_LEGACY)
    popupBinding.messageView.text = parsedThanksMessage
    popupBinding.messageView.movementMethod = LinkMovementMethod.getInstance()
    popupBinding.closeButton.setOnClickListener(DismissClickListener(dialog, 1))
    // window!! throws if the dialog has no window.
    dialog.window!!.attributes.windowAnimations = R.style.dialog_animation
    try {
        dialog.show()
        // Runs on the main thread, where view lookups and animations must happen; show returns
        // long before the one-second wait ends.
        MainScope().launch {
            growEmphasizedOffers(dialog, daldaLix)
        }
    } catch(e: Exception) {
        Log.e("DaldaLix", daldaLix.getString(R.string.error), e)
    }
}
