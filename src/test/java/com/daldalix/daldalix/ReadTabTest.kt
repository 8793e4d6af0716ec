/*
 * Robolectric tests of the Read tab, ScriptViewFragment, inside a DaldaLix activity started the
 * way a VIEW intent starts it. The rendered page is read from the shadow WebView's last
 * loadDataWithBaseURL call. waitFor polls until the expected text shows up, since the page arrives
 * after the activity is set up. The tests cover rendering, the render cache held in preferences,
 * the load-error dialog, the find dialog, display preferences and the terms gate.
 */
package com.daldalix.daldalix

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReadTabTest {
    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun fountainFile(): Uri {
        val file = File(app.filesDir, "scene.fountain")
        file.writeText("INT. HOUSE - DAY\n\nBob enters.\n\nBOB\nHello there.\n")
        return Uri.fromFile(file)
    }

    /** Starts DaldaLix the way a VIEW intent does and returns its Read tab. */
    private fun open(uri: Uri?, agreed: Boolean? = true): ScriptViewFragment {
        // A null agreed leaves the stored answer as it is, so a later start sees what an earlier
        // one saved.
        if (agreed != null) prefs.edit().putBoolean("TaCAgreed", agreed).commit()
        val intent = Intent(app, DaldaLix::class.java)
        if (uri != null) intent.setAction(Intent.ACTION_VIEW).setData(uri)
        val activity = Robolectric.buildActivity(DaldaLix::class.java, intent).setup().get()
        idle()
        // This tag form, the pager id followed by a position, finds the pager's page 0, which is
        // the Read tab.
        return activity.supportFragmentManager
            .findFragmentByTag("android:switcher:" + R.id.scriptpager + ":0") as ScriptViewFragment
    }

    /**
     * An empty string until the WebView has loaded anything, so contains checks simply fail while
     * waiting.
     */
    private fun page(fragment: ScriptViewFragment) =
        shadowOf(fragment.binding!!.scriptView).lastLoadDataWithBaseURL?.data ?: ""

    private fun waitForPage(fragment: ScriptViewFragment, expected: String): String {
        // Returns the page even when the text never appears, so the caller's assertion can show
        // the actual HTML as its message.
        waitFor { page(fragment).contains(expected) }
        return page(fragment)
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun viewIntentRendersSceneHeadingsAndDialogue() {
        val html = waitForPage(open(fountainFile()), "scene-heading")
        assertTrue(html, html.contains("scene-heading'>INT. HOUSE - DAY<"))
        assertTrue(html, html.contains("dialogue'>Hello there.<"))
    }

    @Test
    fun sameFileAgainIsServedFromTheCache() {
        val uri = fountainFile()
        val fragment = open(uri)
        waitForPage(fragment, "scene-heading")
        // Waits until a 32-character hash is stored under lastHash, which the test takes as the
        // sign that the first render has been stored.
        waitFor { prefs.getString("lastHash", "")!!.length == 32 }
        // The stored page stands in for the rendered one: only a cache hit can show it.
        prefs.edit().putString("lastHTML", "<p>from the cache</p>").commit()
        fragment.loadScript(uri)
        // The whole page must equal the stored HTML, so a fresh render of the file would fail this
        // check.
        assertEquals("<p>from the cache</p>", waitForPage(fragment, "from the cache"))
    }

    @Test
    fun missingFileShowsTheLoadErrorDialogWithItsThreeButtons() {
        val fragment = open(Uri.fromFile(File(app.filesDir, "missing.fountain")))
        waitFor { fragment.loadErrorDialog?.isShowing == true }
        val dialog = fragment.loadErrorDialog!!
        assertTrue(dialog.isShowing)
        for (id in listOf(R.id.error_open_file_button, R.id.error_new_file_button, R.id.error_recovery_backup_button))
            assertNotNull(dialog.findViewById(id))
        assertTrue(dialog.findViewById<TextView>(R.id.error_message)!!.text.contains("missing.fountain"))
    }

    /**
     * The find dialog slides in on its window's root view. Robolectric steps an uninitialised view
     * animation through the parent view, which a root view doesn't have: this slide counts as set up.
     */
    @Implements(Animation::class)
    class ShadowSlideInAnimation {
        @Implementation
        fun isInitialized() = true
    }

    @Test
    @Config(shadows = [ShadowSlideInAnimation::class])
    fun findNextSearchesThePageAndReopensTheFindDialog() {
        val fragment = open(fountainFile())
        waitForPage(fragment, "scene-heading")
        shadowOf(fragment.requireActivity()).clickMenuItem(R.id.search)
        val find = latestDialog() as AlertDialog
        find.findViewById<EditText>(R.id.searchText)!!.setText("Bob")
        find.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Running the search stores the term under lastsearch.
        assertEquals("Bob", prefs.getString("lastsearch", ""))
        // findText opens the find dialog again, filled with the term; the load-error dialog stays shut.
        val again = latestDialog()
        assertTrue(again !== find && again.isShowing)
        assertEquals("Bob", again.findViewById<EditText>(R.id.searchText)!!.text.toString())
        assertTrue(fragment.loadErrorDialog == null)
    }

    @Test
    fun displayPreferenceChangeReappliesTheSettings() {
        val fragment = open(fountainFile())
        waitForPage(fragment, "scene-heading")
        val webView = shadowOf(fragment.binding!!.scriptView)
        // Each preference change is applied by JavaScript in the page. Unlocked gives a
        // device-width viewport; locked gives a fixed 560px one.
        prefs.edit().putBoolean("lockToDeviceWidth", false).commit()
        idle()
        assertTrue(webView.lastEvaluatedJavascript.contains("width=device-width"))
        prefs.edit().putBoolean("lockToDeviceWidth", true).commit()
        idle()
        assertTrue(webView.lastEvaluatedJavascript.contains("width=560px"))
    }

    @Test
    fun termsGateShowsUntilAgreedAndNotAfter() {
        // The readme's first line, used to tell the terms dialog apart from any other dialog by
        // its message text.
        val terms = app.resources.openRawResource(R.raw.readme).bufferedReader().readLine()
        // Returns the first showing dialog whose message contains that line, or null when none is
        // showing.
        fun termsGate() = ShadowDialog.getShownDialogs().firstOrNull {
            it.isShowing && (it.findViewById<TextView>(android.R.id.message)?.text ?: "").contains(terms)
        } as AlertDialog?
        open(null, agreed = false)
        termsGate()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs.getBoolean("TaCAgreed", false))
        assertTrue(termsGate() == null)
        // The agreement saved by the click above stays in place, so a second start shows no gate.
        open(null, agreed = null)
        assertTrue(termsGate() == null)
    }
}
