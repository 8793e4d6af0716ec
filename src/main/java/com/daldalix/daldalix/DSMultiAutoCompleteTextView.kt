/*
 * A multi-token autocomplete text field that turns off autofill and keeps pasted content plain
 * text. On API 23 and later a paste request becomes pasteAsPlainText; on earlier versions each
 * clipboard item is turned into text and written back as a plain clip before the normal paste
 * runs. Other context-menu actions, clicks and window focus changes run inside try blocks, and any
 * exception is shown as a short toast of the error string followed by the exception message.
 */
package com.daldalix.daldalix

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.text.Spanned
import android.text.method.QwertyKeyListener
import android.util.AttributeSet
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView

/**
 * Extends appcompat MultiAutoCompleteTextView to apply exception handling
 */
class DSMultiAutoCompleteTextView(context: Context, attrs: AttributeSet?):
  AppCompatMultiAutoCompleteTextView(context, attrs) {

  /**
   * On API 26 and later this reports no autofill type, so the field is not offered to autofill
   * services.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  override fun getAutofillType(): Int {
    return AUTOFILL_TYPE_NONE
  }

  /**
   * Constructor context, used for the error toasts and their text.
   */
  val c: Context = context

  override fun onTextContextMenuItem(id: Int): Boolean {
    var mId = id
    var result = false
    // Paste is handled outside the try block, so an exception thrown while pasting is not caught
    // here.
    if (mId == android.R.id.paste) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        mId = android.R.id.pasteAsPlainText
      else {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Restrict clipboard contents to plain text
        val clip = clipboard.primaryClip
        if (clip != null) {
          val clipCount = clip.itemCount
          // Each pass replaces the primary clip, so with several items only the text of the last
          // non-null item remains.
          for (index in 0 until clipCount) {
            var pc: CharSequence? =
              clip.getItemAt(index).coerceToText(context)
            // A styled Spanned is flattened to a String so the new clip carries no spans.
            if (pc is Spanned) {
              pc = pc.toString()
            }
            if (pc != null) {
              val pcl = ClipData.newPlainText(null, pc)
              clipboard.setPrimaryClip(pcl)
            }
          }
        }
      }
      return super.onTextContextMenuItem(mId)
    } else
        if (mId != android.R.id.pasteAsPlainText &&
          mId != android.R.id.undo && mId != android.R.id.redo) {
          try {
            result = super.onTextContextMenuItem(mId)
          } catch (e: Exception) {
            Toast.makeText(c,
              c.getString(R.string.error) + e.localizedMessage,
              Toast.LENGTH_SHORT).show()
          }
      }
    return result
  }

  override fun replaceText(text: CharSequence) {
    super.replaceText(text)
    QwertyKeyListener.markAsReplaced(getText(), 0, 0, "")
  }

  override fun performClick(): Boolean {
    try {
      super.performClick()
    } catch (e: Exception) {
      Toast.makeText(c, c.getString(R.string.error) +
          e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
    // Returns true even when the click threw.
    return true
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    try {
      super.onWindowFocusChanged(hasWindowFocus)
    } catch (e: Exception) {
      Toast.makeText(c, c.getString(R.string.error) +
          e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
  }


}
