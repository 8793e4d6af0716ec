package com.daldalix.daldalix

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.webkit.WebViewClientCompat

open class BlankPageClient(private val fragment: ScriptViewFragment) : WebViewClientCompat() {
    /**
     * Every link leaves the WebView. It is handed to another app, and returning true cancels
     * loading in place.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val openLink = Intent(Intent.ACTION_VIEW, request.url)
        fragment.startActivity(openLink, null)
        return true
    }
}
