/*
 * Once loading reaches full progress, colors the first article element white on black or black on
 * white, per the whitetext preference (defaulting to the application's darkMode), then turns
 * JavaScript off for the view.
 */
package com.daldalix.daldalix

import android.webkit.WebChromeClient
import android.webkit.WebView

open class BlankChromeClient(private val fragment: ScriptViewFragment) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Progress is reported from 0 to 100, so styling runs only when loading is reported
        // complete.
        if (newProgress == 100) {
            if (fragment.prefs.getBoolean("whitetext", DaldaLixApplication.darkMode)) {
                view.evaluateJavascript("document.body.getElementsByTagName('article')[0].style.color='white'",null)
                view.evaluateJavascript("document.body.getElementsByTagName('article')[0].style.backgroundColor=\"black\"",null)
            } else {
                view.evaluateJavascript("document.body.getElementsByTagName('article')[0].style.color='black'",null)
                view.evaluateJavascript("document.body.getElementsByTagName('article')[0].style.backgroundColor=\"white\"",null)
            }
            view.settings.javaScriptEnabled = false
        }
    }
}
