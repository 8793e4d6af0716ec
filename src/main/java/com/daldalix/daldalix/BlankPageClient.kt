/*
 * Hands each link the view would follow to another app through an ACTION_VIEW intent started from
 * the fragment, so the blank page itself never navigates.
 */
package com.daldalix.daldalix

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.webkit.WebViewClientCompat

open class BlankPageClient(private val fragment: ScriptViewFragment) : WebViewClientCompat() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val openLink = Intent(Intent.ACTION_VIEW, request.url)
        try {
            fragment.startActivity(openLink, null)
        } catch (e: ActivityNotFoundException) {
            // No app takes this link; it is not opened.
            Log.e("DaldaLix", e.toString())
        }
        // True tells the WebView the load is handled, even when no app took the link.
        return true
    }
}
