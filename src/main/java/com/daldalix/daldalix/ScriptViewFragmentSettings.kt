/*
 * Applies the reader's saved preferences to the script WebView that shows a loaded script, in two
 * layers: native WebView settings (JavaScript, layer type, wide viewport, network loads, forced
 * dark) and JavaScript snippets that restyle the page's existing DOM elements. Values come from
 * the fragment's prefs, its binding and the current script's type, which picks several branches:
 * Markdown, Final Draft and Fountain each get their own handling. JavaScript is switched on at the
 * start and off at the end, and every DOM change is queued between those two points. For each
 * toggle, both the on and off states are written, so calling the method again after a preference
 * change brings a page that is already showing into line.
 */
package com.daldalix.daldalix

import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.daldalix.daldalix.Script.ScriptTypes

/**
 * Extension on ScriptViewFragment, so it reads the fragment's binding, prefs, script, decorView
 * and smallScreen directly; it needs script to be non-null once the early returns pass, because
 * script is dereferenced with !! several times.
 */
internal fun ScriptViewFragment.applyScriptSettings() {
    // Copied into a local so that the null check below smart-casts it for the rest of the method.
    val b = binding
    // With no listener registered, the method returns before touching the view, so nothing is
    // applied.
    if (ScriptViewFragment.listener == null) return
    if (b == null || b.scriptView == null) return

    // Needed before any evaluateJavascript call below can restyle the page.
    b.scriptView.settings.javaScriptEnabled = true

    // The fastscrolling preference defaults to true, which picks hardware layering; turning it off
    // falls back to software rendering.
    if (prefs.getBoolean("fastscrolling", true)) {
        b.scriptView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    } else {
        b.scriptView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    // Called after the preference-based choice, so any layer type it sets replaces the one chosen
    // just above.
    ScriptViewFragment.applyLayerType(this)
    // Markdown pages lay out at their own width and may load network resources; every other script
    // type uses a wide viewport and has network loads blocked.
    if (script!!.type === ScriptTypes.MARKDOWN) {
        b.scriptView.settings.useWideViewPort = false
        b.scriptView.settings.blockNetworkLoads = false
    } else {
        b.scriptView.settings.useWideViewPort = true
        b.scriptView.settings.blockNetworkLoads = true
    }

    // A missing view here only logs the error; the rest of the settings are still applied.
    try {
        // The leftbuttons preference defaults to false, which shows the right-hand scroll pair and
        // hides the left pair; exactly one pair is visible either way.
        if (!prefs.getBoolean("leftbuttons", false)) {
            b.scrollUpLeftButton.hide()
            b.scrollDownLeftButton.hide()
            b.scrollUpButton.show()
            b.scrollDownButton.show()
        } else {
            b.scrollUpLeftButton.show()
            b.scrollDownLeftButton.show()
            b.scrollUpButton.hide()
            b.scrollDownButton.hide()
        }
    } catch (e: NullPointerException) {
        Log.e("DaldaLix/SVF", getString(R.string.error_couldnt_find_views), e)
    }

    // Fullscreen defaults to on, except on a Chromebook, where it defaults to off; when it is off
    // the system bars are made visible again.
    if (prefs.getBoolean("fullscreenmode", !DaldaLix.isChromebook())) {
        applyFullscreen()
    } else {
        decorView?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE)
    }

    // Restore the last scroll position
    b.scriptView.evaluateJavascript(
        "window.scrollTo(0, (document.body.clientHeight * $lastProgressPercent)-document.documentElement.clientHeight);",
        null
    )

    // Apply bold styling for scene headings
    if (prefs.getBoolean("boldsluglines", false)) {
        // Sets 'scene-heading' elements to bold, and the else branch resets them to normal, so
        // turning the preference off also undoes bold left over from an earlier call on the same
        // page.
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('scene-heading') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.fontWeight='bold';}",
            null
        )
    } else {
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('scene-heading') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.fontWeight='normal';}",
            null
        )
    }

    // Apply bold styling for transitions
    if (prefs.getBoolean("boldtransitions", false)) {
        // Same on/off pattern as for scene headings, here applied to elements with the
        // 'transition' class.
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('transition') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.fontWeight='bold';}",
            null
        )
    } else {
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('transition') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.fontWeight='normal';}",
            null
        )
    }

    // Apply font size
    val viewFontSizeStr = prefs.getString("viewfontsize", "1pc")
    // The viewfontsize string, defaulting to "1pc", is written unchanged as both the body's font
    // size and its line height.
    b.scriptView.evaluateJavascript(
        "document.body.style.fontSize='$viewFontSizeStr';" +
                "document.body.style.lineHeight='${prefs.getString("viewfontsize", "1pc")}';",
        null
    )

    // Check if night mode (whitetext) is enabled
    if (prefs.getBoolean("whitetext", DaldaLixApplication.darkMode)) {
        // Night mode
        if (script!!.type === ScriptTypes.MARKDOWN) {
            // Markdown in night mode relies on the WebView's own forced dark when the feature is
            // available, instead of recolouring elements with scripts.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(
                    b.scriptView.settings,
                    WebSettingsCompat.FORCE_DARK_ON
                )
                // From API 33 on, algorithmic darkening is also switched on, as DarkModeHelper
                // describes.
                if (Build.VERSION.SDK_INT >= 33) {
                    DarkModeHelper.enableDarkMode(b.scriptView.settings)
                }
            } else {
                // Without forced dark support, Markdown gets the same script-based recolouring as
                // the other script types, but without the paper background handling.
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.color='white'",
                    null
                )
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.backgroundColor=\"black\"",
                    null
                )
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('html')[0].style.backgroundColor=\"#121212\"",
                    null
                )
                // Page-number elements get a black background so they match the article in night
                // mode.
                b.scriptView.evaluateJavascript(
                    "var x = document.getElementsByClassName('page-number');" +
                            "for (i = 0; i < x.length; i++) {" +
                                "x[i].style.backgroundColor = \"black\";" +
                            "}",
                    null
                )
            }
        } else {
            // Non-Markdown night mode: white text on black for the first article element, a
            // #121212 page behind it, and black page-number boxes.
            b.scriptView.evaluateJavascript(
                "document.getElementsByTagName('article')[0].style.color='white'",
                null
            )
            b.scriptView.evaluateJavascript(
                "document.getElementsByTagName('article')[0].style.backgroundColor=\"black\"",
                null
            )
            b.scriptView.evaluateJavascript(
                "document.getElementsByTagName('html')[0].style.backgroundColor=\"#121212\"",
                null
            )
            b.scriptView.evaluateJavascript(
                "var x = document.getElementsByClassName('page-number');" +
                        "for (i = 0; i < x.length; i++) {" +
                            "x[i].style.backgroundColor = \"black\";" +
                        "}",
                null
            )
            // showPaper defaults to false, which clears any background image on the article; when
            // it is on, the dark paper asset is set on both the page numbers and the article.
            if (!prefs.getBoolean("showPaper", false)) {
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.backgroundImage=\"none\"",
                    null
                )
            } else {
                b.scriptView.evaluateJavascript(
                    "var x = document.getElementsByClassName('page-number');" +
                            "for (i = 0; i < x.length; i++) {" +
                                "x[i].style.backgroundImage=\"url('file:///android_asset/images/blackpaper.webp')\";" +
                            "}",
                    null
                )
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.backgroundImage=\"url('file:///android_asset/images/blackpaper.webp')\"",
                    null
                )
            }
        }
    } else {
        // Day mode: disable night mode explicitly
        if (script!!.type === ScriptTypes.MARKDOWN) {
            // Day mode turns forced dark off explicitly, so a page that was darkened earlier does
            // not stay dark after the preference changes.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(
                    b.scriptView.settings,
                    WebSettingsCompat.FORCE_DARK_OFF
                )
                // Algorithmic darkening is turned off as well on API 33 and above, so neither
                // mechanism keeps the page dark.
                if (Build.VERSION.SDK_INT >= 33) {
                    DarkModeHelper.disableDarkMode(b.scriptView.settings)
                }
            } else {
                // Mirror of the night fallback: black text on white, a #878785 page behind it, and
                // white page-number boxes.
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.color='black'",
                    null
                )
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.backgroundColor=\"white\"",
                    null
                )
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('html')[0].style.backgroundColor=\"#878785\"",
                    null
                )
                b.scriptView.evaluateJavascript(
                    "var x = document.getElementsByClassName('page-number');" +
                            "for (i = 0; i < x.length; i++) {" +
                                "x[i].style.backgroundColor = \"white\";" +
                            "}",
                    null
                )
            }
        } else {
            // Non-Markdown day mode uses the same colours as the Markdown fallback just above,
            // followed by its own paper handling.
            b.scriptView.evaluateJavascript(
                "document.getElementsByTagName('article')[0].style.color='black'",
                null
            )
            b.scriptView.evaluateJavascript(
                "document.getElementsByTagName('article')[0].style.backgroundColor=\"white\"",
                null
            )
            b.scriptView.evaluateJavascript(
                "document.getElementsByTagName('html')[0].style.backgroundColor=\"#878785\"",
                null
            )
            b.scriptView.evaluateJavascript(
                "var x = document.getElementsByClassName('page-number');" +
                        "for (i = 0; i < x.length; i++) {" +
                            "x[i].style.backgroundColor = \"white\";" +
                        "}",
                null
            )
            // Same showPaper rule as in night mode, but the light paper asset is used when it is
            // on.
            if (!prefs.getBoolean("showPaper", false)) {
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.backgroundImage=\"none\"",
                    null
                )
            } else {
                b.scriptView.evaluateJavascript(
                    "var x = document.getElementsByClassName('page-number');" +
                            "for (i = 0; i < x.length; i++) {" +
                                "x[i].style.backgroundImage=\"url('file:///android_asset/images/paper.webp')\";" +
                            "}",
                    null
                )
                b.scriptView.evaluateJavascript(
                    "document.getElementsByTagName('article')[0].style.backgroundImage=\"url('file:///android_asset/images/paper.webp')\"",
                    null
                )
            }
        }
    }

    // Apply font face
    val fontFaceString = prefs.getString("fontchoice", "CourierPrime-Regular.otf")
    // The fontchoice value is a font file name. Each branch sets a family on the body and a
    // matching family on elements with the 'italic' class; for example, "CourierPrime-Bold.otf"
    // gives CourierPrimeBold for the body and CourierPrimeBoldItalic for italics.
    if (fontFaceString == "CourierPrime-Regular.otf") {
        // Only numeric keys of the collection are elements
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='CourierPrime';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {" +
                    "if (!isNaN(i)) {" +
                    "itals[i].style.fontFamily='CourierPrimeItalic';" +
                    "}}",
            null
        )
    } else if (fontFaceString == "CourierPrime-Bold.otf") {
        // Bold Courier Prime pairs the bold body family with the bold italic family.
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='CourierPrimeBold';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {itals[i].style.fontFamily='CourierPrimeBoldItalic';}",
            null
        )
    } else if (fontFaceString == "monospace") {
        // Plain monospace has no italic family of its own, so italics get monospace too.
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='monospace';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {itals[i].style.fontFamily='monospace';}",
            null
        )
    } else if (fontFaceString == "gtw.otf") {
        // gtw uses a single family for both the body and italics.
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='gtw';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {itals[i].style.fontFamily='gtw';}",
            null
        )
    } else if (fontFaceString == "texgyrecursor-regular.otf") {
        // TeX Gyre Cursor pairs the regular and italic families.
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='texgyrecursor-regular';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {" +
                    "itals[i].style.fontFamily='texgyrecursor-italic';" +
                    "}",
            null
        )
    } else if (fontFaceString == "CourierPrimeSans-Regular.otf") {
        // Courier Prime Sans regular pairs with its italic family.
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='CourierPrimeSans';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {" +
                    "itals[i].style.fontFamily='CourierPrimeSansItalic';" +
                    "}",
            null
        )
    } else if (fontFaceString == "CourierPrimeSans-Bold.otf") {
        // Courier Prime Sans bold pairs with its bold italic family.
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='CourierPrimeSansBold';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {" +
                    "itals[i].style.fontFamily='CourierPrimeSansBoldItalic';" +
                    "}",
            null
        )
    } else if (fontFaceString == "monospace") {
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='monospace';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {" +
                    "itals[i].style.fontFamily='monospace';" +
                    "}",
            null
        )
    } else if (fontFaceString == "gtw.otf") {
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='gtw';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {" +
                    "itals[i].style.fontFamily='gtw';" +
                    "}",
            null
        )
    } else {
        // Any fontchoice value not matched above falls through to the TeX Gyre Cursor pair.
        b.scriptView.evaluateJavascript(
            "document.body.style.fontFamily='texgyrecursor-regular';" +
                    "var itals=document.body.getElementsByClassName('italic');" +
                    "for (var i in itals) {" +
                    "itals[i].style.fontFamily='texgyrecursor-italic';" +
                    "}",
            null
        )
    }

    // Apply character uppercase styling for Final Draft
    if (script!!.type === ScriptTypes.FINAL_DRAFT &&
        prefs.getBoolean("fdxUpcaseCharsPref", true)
    ) {
        // Uppercasing of 'character' elements happens only for Final Draft scripts with
        // fdxUpcaseCharsPref on (default true); every other case, including all non-Final Draft
        // types, resets textTransform to none.
        b.scriptView.evaluateJavascript(
            "var x = new Array(); x = document.getElementsByClassName('character') ; " +
                    "for (y=0;y<x.length;y++) {x [y].style.textTransform='uppercase';}",
            null
        )
    } else {
        b.scriptView.evaluateJavascript(
            "var x = new Array(); x = document.getElementsByClassName('character') ; " +
                    "for (y=0;y<x.length;y++) {x [y].style.textTransform='none';}",
            null
        )
    }

    // Apply page break visibility for Fountain
    if (script!!.type === ScriptTypes.FOUNTAIN &&
        prefs.getBoolean("showpagebreaks", true)
    ) {
        // Page breaks and pagination marks are shown as blocks only for Fountain scripts with
        // showpagebreaks on (default true).
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('page-break') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.display='block';}",
            null
        )
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('pagination') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.display='block';}",
            null
        )
    } else {
        // For every other script type, or when the preference is off, both element classes are
        // hidden with display none.
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('page-break') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.display='none';}",
            null
        )
        b.scriptView.evaluateJavascript(
            "var i, elems; elems = document.getElementsByClassName('pagination') ; " +
                    "for (i=0;i<elems.length;i++) {elems[i].style.display='none';}",
            null
        )
    }

    // Apply viewport settings
    if (prefs.getBoolean("lockToDeviceWidth", smallScreen) ||
        script!!.type === ScriptTypes.MARKDOWN
    ) {
        // Markdown is always locked to the fixed 560px layout width. Other types are locked only
        // when lockToDeviceWidth is on, and that preference defaults to the fragment's smallScreen
        // value.
        b.scriptView.evaluateJavascript(
            "viewport = document.querySelector(\"meta[name=viewport]\");" +
                    "viewport.setAttribute('content', 'width=560px, maximum-scale=4');",
            null
        )
    } else {
        // Otherwise the page follows the device width; both branches keep a maximum zoom scale of
        // 4.
        b.scriptView.evaluateJavascript(
            "viewport = document.querySelector(\"meta[name=viewport]\"); " +
                    "viewport.setAttribute('content', 'width=device-width, maximum-scale=4');",
            null
        )
    }

    // Turned off again once every snippet has been queued, matching the enable at the start of the
    // method.
    b.scriptView.settings.javaScriptEnabled = false
}

/**
 * Algorithmic darkening is what darkens the page from API 33 on, where FORCE_DARK no longer acts.
 */
private object DarkModeHelper {
    /**
     * Called only on API 33 and above, from the night-mode Markdown path after forced dark has
     * been turned on.
     */
    fun enableDarkMode(settings: WebSettings) = setDarkening(settings, true)
    /**
     * Called from the day-mode Markdown path so that darkening allowed earlier is withdrawn.
     */
    fun disableDarkMode(settings: WebSettings) = setDarkening(settings, false)
    /**
     * The flag is set only when the installed WebView reports algorithmic darkening; otherwise
     * nothing changes, and the page keeps whatever forced dark setting was applied before.
     */
    private fun setDarkening(settings: WebSettings, allowed: Boolean) {
        // A WebView without the feature's implementation throws even when the framework has it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            // Swallowing the exception leaves the settings unchanged and lets applyScriptSettings
            // carry on with its remaining steps.
            try { WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, allowed) } catch (e: UnsupportedOperationException) {}
    }
}
