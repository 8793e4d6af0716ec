/*
 * Robolectric tests that drive AboutActivity and SettingsActivity. The About tests first fill a
 * Script with a hand-written Fountain text. They then check the name, type, counts, tab titles and
 * per-character report that About shows, and that accepting the legal dialog writes TaCAgreed. The
 * settings test checks that the expected preference keys exist and that the unpaid state hides
 * subscription entries. It also checks that a theme change updates the title and the global night
 * mode. All tests share the application's default SharedPreferences and AppCompatDelegate's static
 * state.
 */
package com.daldalix.daldalix

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AboutSettingsTest {
    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /** Makes a hand-written Fountain script the current one and starts About as DaldaLix does. */
    private fun startAbout(): AboutActivity {
        // The Script is built on a DaldaLix activity that is created but not set up, and it is not
        // kept in a local; the assertions below read its name, type and counts back through
        // AboutActivity.
        Script(Robolectric.buildActivity(DaldaLix::class.java).get()).apply {
            type = Script.ScriptTypes.FOUNTAIN
            uri = Uri.parse("file:///sdcard/Big%20Fish.fountain")
            // Two scene headings (INT. HOUSE, EXT. PARK) and two speakers: BOB with two lines and
            // ALICE with one, whose (V.O.) extension must not become part of her name, since the
            // report looks for value="ALICE".
            text = "INT. HOUSE - DAY\n\nBOB\nHello.\n\nALICE (V.O.)\nHi.\n\nEXT. PARK - NIGHT\n\nBOB\nBye.\n"
        }
        val intent = Intent(app, AboutActivity::class.java).putExtra("isSubscribedToNoAds", "false")
        return Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
    }

    @Test
    fun aboutCountsTheScriptAndReportsEachCharactersLines() {
        val activity = startAbout()
        val pager = activity.findViewById<ViewPager>(R.id.about_pager)
        val adapter = pager.adapter as ScriptTabsAdapter
        // The test waits until the adapter reports four pages before reading any views or titles.
        waitFor { adapter.count == 4 }
        assertEquals("Big Fish.fountain", activity.findViewById<TextView>(R.id.aboutName).text.toString())
        assertEquals("Fountain", activity.findViewById<TextView>(R.id.aboutType).text.toString())
        // Scenes are 2 from the two headings; characters are 2 because BOB counts once, however
        // many lines he has.
        assertEquals("2", activity.findViewById<TextView>(R.id.scenes).text.toString())
        assertEquals("2", activity.findViewById<TextView>(R.id.characterCount).text.toString())
        assertEquals(listOf(activity.getString(R.string.about_info), activity.getString(R.string.about_daldalix),
                "Characters", "Scenes"), (0 until 4).map { adapter.getPageTitle(it).toString() })

        // Index 2 is the Characters tab, per the title order asserted above.
        val report = adapter.fragments[2] as AboutActivity.ReportFragment
        assertTrue(report.reportHtml!!.contains("value=\"BOB\"") && report.reportHtml!!.contains("value=\"ALICE\""))
        // the report's BOB button shows only his lines
        waitFor { report.view != null }
        val webView = report.requireView() as WebView
        // Invoking performClick on the "lines" JavaScript interface with "BOB" plays the part of
        // the page calling it; setting it accessible lets reflection reach the method even if its
        // class is not public.
        val lines = shadowOf(webView).getJavascriptInterface("lines")
        lines.javaClass.getMethod("performClick", String::class.java).apply { isAccessible = true }.invoke(lines, "BOB")
        idle()
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        // The last HTML loaded must hold both of BOB's lines, not ALICE's "Hi.", and a total of 2;
        // page is the assertion message, so a failure prints it.
        assertTrue(page, page.contains("Hello.") && page.contains("Bye.") && !page.contains("Hi.") &&
                page.contains("Total: 2 lines"))
    }

    @Test
    fun agreeingToTheTermsSetsTheKeyTheGateReads() {
        val activity = startAbout()
        shadowOf(activity).clickMenuItem(R.id.legal)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The key must be exactly TaCAgreed, the same one ScriptViewDialogClickListener writes for
        // kind 0.
        assertTrue(prefs.getBoolean("TaCAgreed", false))
    }

    @Test
    fun settingsShowTheTreeAndFollowTheThemeChoice() {
        val intent = Intent(app, SettingsActivity::class.java).putExtra("isSubscribedToNoAds", "false")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.prefsViewId) as SettingsFragment
        for (key in listOf("watermarkText", "paperSize", "fontchoice", "viewfontsize", "editfontsize", "gender",
                "voicespeed", "prefsMaxSaves", "autostyling", "browsefontchoice", "issueListSettings")) {
            assertNotNull(key, fragment.findPreference<Preference>(key))
        }
        // unpaid: no subscription entries
        assertFalse(fragment.findPreference<Preference>("SubscriptionPrefs")!!.isVisible)
        // SubscriptionPrefs exists but is hidden, while CancelSubPref must not exist at all.
        assertNull(fragment.findPreference<Preference>("CancelSubPref"))

        val volume = fragment.findPreference<SeekBarPreference>("typewriterVolume")!!
        assertEquals(10, volume.max)
        // callChangeListener runs the app's change listener without changing the stored value, so
        // the assertion checks only that the listener writes 7 into the summary.
        volume.callChangeListener(7)
        assertEquals("7", volume.summary.toString())

        val theme = fragment.findPreference<ListPreference>("prefsTheme")!!
        // activities that earlier tests in this JVM left behind would be recreated by the change
        ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()
        // commit writes synchronously, so the preference listeners have run before the title and
        // night mode are checked.
        prefs.edit().putString("prefsTheme", "dark").commit()
        assertEquals(app.getString(R.string.theme_dark), theme.title.toString())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Restores the default night mode, which is global static state, so later tests in the
        // same JVM do not start in dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
