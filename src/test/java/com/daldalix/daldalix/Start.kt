/*
 * Nothing is asserted: the output is the printed lines and the PNG. The main looper is idled until
 * the read view's WebView has been handed HTML, and the page is then marked finished by hand. The
 * title, tab, text, dialog and view tree are read after that, from the same settled screen the
 * screenshot draws.
 */
package com.daldalix.daldalix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start launcher, not a test: Robolectric is the host. Starts DaldaLix through its launcher
 * intent, or with a VIEW intent for the file given as -Dfile=PATH, prints what the main screen shows
 * and writes a screenshot to target/start.png. Run: mvn -q test -Dtest=Start [-Dfile=PATH]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
        val path = System.getProperty("file")
        // The !! throws if the package has no launcher activity; a relative file path resolves
        // against the working directory.
        val intent = if (path.isNullOrEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.fromFile(File(path).absoluteFile)).setClass(app, DaldaLix::class.java)
        val activity = Robolectric.buildActivity(DaldaLix::class.java, intent).setup().get()
        var html = ""
        // Each round that finds the WebView sleeps 20 ms, so there are at most about 3 seconds of
        // sleep.
        for (i in 0 until 150) {    // let the background loading finish
            shadowOf(Looper.getMainLooper()).idle()
            val webView = activity.scriptViewFragment?.binding?.scriptView ?: continue
            html = shadowOf(webView).lastLoadDataWithBaseURL?.data ?: ""
            if (html.isNotEmpty()) {    // the part of the WebView engine: the page has finished
                // The shadow WebView never finishes a page itself, so the app's client is told
                // here, and the looper is idled again for its reaction.
                webView.webViewClient.onPageFinished(webView, "about:blank")
                shadowOf(Looper.getMainLooper()).idle()
                break
            }
            Thread.sleep(20)
        }
        println("Toolbar title: ${activity.supportActionBar?.title}")
        val tabs = activity.mainBinding.pagerTabs
        println("Current tab: ${tabs.getTabAt(tabs.selectedTabPosition)?.text}")
        // (?s) lets .*? span lines, and being lazy it stops at the first </style> after each
        // opening tag, so text between two style blocks survives. Runs of whitespace then collapse
        // to one space.
        println("Read view text: " + HtmlCompat.fromHtml(html.replace(Regex("(?s)<style.*?</style>"), ""), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            .replace(Regex("\\s+"), " ").trim())
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        if (dialog != null) println("Dialog: " + texts(dialog).joinToString(" | "))
        println("Visible views:")
        printViews(activity.window.decorView, "  ")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        if (dialog != null) {    // dialogs have their own window: draw it centred on top
            // For example, a 300-pixel dialog on a 411-pixel root is shifted (411 - 300) / 2 =
            // 55.5 pixels right.
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val png = File("target/start.png").absoluteFile
        png.parentFile!!.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    /**
     * Collects the texts of shown TextViews depth-first, buttons included, and drops blank ones; a
     * hidden view hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printViews(view: View, indent: String) {
        // A view that is hidden, fully clipped or fully transparent is skipped together with all
        // its children.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect()) || view.alpha == 0f) return
        // View.NO_ID is -1 and is skipped; an id without a resource entry makes the lookup throw
        // and adds nothing.
        val id = if (view.id > 0) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = if (view is TextView && view.text.isNotBlank()) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
