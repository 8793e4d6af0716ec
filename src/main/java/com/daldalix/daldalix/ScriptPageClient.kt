/*
 * Prepares a script page's WebView once loading finishes. It hides page1 when no script-title
 * element exists, restores the saved reading position for Fountain and Markdown scripts, then on
 * the main thread wires the fragment's seek bar, scroll callbacks and layer type. JavaScript is
 * switched on only around the injected snippets and off again after them. Zoom changes are copied
 * to the fragment. Link taps open external apps only for Markdown scripts with MDEnableLinks set,
 * and releasing Ctrl+1 toggles the activity's script pager.
 */
package com.daldalix.daldalix

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.webkit.WebViewClientCompat

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

open class ScriptPageClient(private val fragment: ScriptViewFragment) : WebViewClientCompat() {
    override fun onPageFinished(
        view: WebView,
        url: String
    ) {
        view.settings.javaScriptEnabled = true
        view.evaluateJavascript(
            "if (!document.getElementById(\"script-title\")) {document.getElementById(\"page1\").style.display=\"none\";};",
            null
        )
        // The saved value is a fraction of the page height, and it is 0 when none was stored.
        fragment.lastProgressPercent = fragment.prefs.getFloat("lastProgressPercent", 0f).toDouble()
        if (fragment.script?.type == Script.ScriptTypes.FOUNTAIN
            || fragment.script?.type == Script.ScriptTypes.MARKDOWN) {
            // With 0.5, a 4000 px body and a 1000 px viewport, this scrolls to 2000 - 1000 = 1000
            // px, putting the saved point at the bottom of the screen.
            val scrollJS =
                "window.scrollTo(0, (document.body.clientHeight * ${fragment.lastProgressPercent})-document.documentElement.clientHeight);"
            view.evaluateJavascript(scrollJS, null)
        }
        view.settings.javaScriptEnabled = false
        // This block runs later, as a coroutine on the main dispatcher; a null binding throws
        // NullPointerException, which is caught and logged.
        MainScope().launch {
            try {
                fragment.dialog?.dismiss()
                fragment.applyScriptSettings()
                fragment.binding!!.seekbar.setOnSeekBarChangeListener(ScriptViewFragment.mySeekBarListener)
                (view as ScriptWebView).also {
                    it.setOnScrollChangedCallback(ScriptViewFragment.mOnScrollChangedCallback)
                    it.setOnScrollStoppedListener(ScriptViewFragment.mOnScrollStoppedListener)
                }
                ScriptViewFragment.applyLayerType(fragment)
                view.settings.javaScriptEnabled = true
                // The page1 check repeats after the fragment's settings and layer type are
                // applied.
                view.evaluateJavascript(
                    "if (!document.getElementById(\"script-title\")) {document.getElementById(\"page1\").style.display=\"none\";};",
                    null
                )
                view.settings.javaScriptEnabled = false
            } catch (e : NullPointerException) {
                Log.e("DaldaLix/SVF", e.localizedMessage ?: "NPE Error!")
            }
        }
    }

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        // Keeps the fragment's zoomScale equal to the view's newest scale.
        fragment.zoomScale = newScale
        super.onScaleChanged(view, oldScale, newScale)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // script!! throws if the fragment holds no script when a link is tapped.
        if (fragment.script!!.type == Script.ScriptTypes.MARKDOWN) {
            if (fragment.prefs.getBoolean("MDEnableLinks", false)) {
                val mdUrl = request.url
                try {
                    val mdLinkIntent = Intent(Intent.ACTION_VIEW, mdUrl)
                    // On S_V2 and later, the activity starts with a scene-transition bundle built
                    // from the fragment's activity.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S_V2) {
                        view.context.startActivity(
                            mdLinkIntent,
                            ActivityOptions.makeSceneTransitionAnimation(fragment.requireActivity())
                                .toBundle()
                        )
                    } else {
                        view.context.startActivity(mdLinkIntent)
                    }
                } catch (_: android.content.ActivityNotFoundException) {
                    // When no app handles the link, the error string is logged and nothing opens.
                    Log.e("DaldaLix/SVF", fragment.getString(R.string.error))
                }
            }
        }
        // Always true, so the WebView never follows links itself, whether or not an app was
        // started.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Same Markdown-only rule as the request-based method, with the URL string parsed into a
        // Uri.
        if (fragment.script!!.type == Script.ScriptTypes.MARKDOWN) {
            if (fragment.prefs.getBoolean("MDEnableLinks", false)) {
                val mdUrl = Uri.parse(url)
                val mdLinkIntent = Intent(Intent.ACTION_VIEW, mdUrl)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S_V2) {
                    view!!.context.startActivity(
                        mdLinkIntent,
                        ActivityOptions.makeSceneTransitionAnimation(fragment.requireActivity())
                            .toBundle()
                    )
                } else {
                    view!!.context.startActivity(mdLinkIntent)
                }
            }
        }
        return true
    }

    /**
     * Back, Escape and 1 without a Ctrl release only call DaldaLix.isChromebook(), ignore its
     * result and fall through to the default handling.
     */
    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                DaldaLix.isChromebook()
            }
            KeyEvent.KEYCODE_1 -> {
                // Only the release of Ctrl+1 toggles the pager and returns early, skipping super;
                // the key press falls through.
                if (event.isCtrlPressed) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        val daldaLixActivity = fragment.requireActivity() as DaldaLix
                        daldaLixActivity.toggleScriptPager()
                        return
                    }
                }
                DaldaLix.isChromebook()
            }
            KeyEvent.KEYCODE_ESCAPE -> {
                DaldaLix.isChromebook()
            }
        }
        super.onUnhandledKeyEvent(view, event)
    }
}
