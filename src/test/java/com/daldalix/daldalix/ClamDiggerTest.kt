/*
 * Robolectric tests for ClamDigger, the script checker launched from the Edit tab's menu. open
 * writes the text to a Fountain file, loads it into DaldaLix, taps the menu item and builds
 * ClamDiggerActivity from the intent that was started. Each test then reads the activity's binding
 * or its dugClams list. withIssues yields five hits, and the navigation test depends on their
 * order. The extension helpers build expected strings from the same resources the screen formats.
 */
package com.daldalix.daldalix

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.databinding.ClamItemViewBinding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClamDiggerTest {

    // Hits in dig order: Passive Voice and Suddenly… (action), Repeated Words (dialogue), then the
    // script-wide Repeated character (BOB twice) and Repeated scene heading.
    private val withIssues = "INT. KITCHEN - DAY\n\nBob is running home. Suddenly the phone rings.\n\n" +
            "BOB\nHello hello.\n\nBOB (V.O.)\nWho is it?\n\nINT. KITCHEN - DAY\n\nSue waits.\n"

    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication

    /** Opens the text in DaldaLix as a VIEW intent does and starts ClamDigger from the Edit tab's menu. */
    private fun open(text: String): ClamDiggerActivity {
        // Both flags are committed together before DaldaLix is built, so they are already stored
        // when the activities start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("TaCAgreed", true).putBoolean("sawAboutClam", true).commit()
        // Each call overwrites the same test.fountain file.
        val file = File(app.filesDir, "test.fountain").apply { writeText(text) }
        val main = Robolectric.buildActivity(DaldaLix::class.java,
                Intent(app, DaldaLix::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file))).setup().get()
        main.mainBinding.scriptpager.currentItem = 1
        val edit = main.supportFragmentManager
                .findFragmentByTag("android:switcher:" + R.id.scriptpager + ":1") as ScriptEditFragment
        // The menu item is tapped only after the Edit tab's script holds the whole text.
        waitFor(250) { edit.script?.text == text }
        shadowOf(main).clickMenuItem(R.id.clamDigItem)
        idle()
        val intent = shadowOf(main).nextStartedActivity
        // The no-ads state is passed as the string "false".
        assertEquals("false", intent.getStringExtra("isSubscribedToNoAds"))
        return Robolectric.buildActivity(ClamDiggerActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Formats the position counter; for example, issueCount(1, 5) gives the text for the first of
     * five hits.
     */
    private fun ClamDiggerActivity.issueCount(i: Int, n: Int) = getString(R.string.clamDiggerIssueCount, i, n)

    /**
     * The status line for a match found once, using the singular form of the "time" plural.
     */
    private fun ClamDiggerActivity.foundOnce() =
            getString(R.string.clamdiggerFound, 1, resources.getQuantityString(R.plurals.time, 1))

    @Test
    fun firstHitShowsIssueElementAndCount() {
        val activity = open(withIssues)
        val binding = activity.clamdiggerMainBinding
        // withIssues gives five hits, so the first screen reads as 1 of 5.
        assertEquals(activity.issueCount(1, 5), binding.clamdiggerCountText.text.toString())
        assertEquals(activity.getString(R.string.clamDiggerNameInElement, "Passive Voice", "Action"),
                binding.clamdiggerElement.text.toString())
        assertEquals(activity.foundOnce(), binding.clamdiggerStatus.text.toString())
        assertEquals("Bob is running home. Suddenly the phone rings.", binding.clamdiggerOriginalText.text.toString())
        assertTrue(binding.clamDiggerCheckForThisBox.isChecked)
    }

    @Test
    fun nextAndBackMoveThroughAllHitsAndDoneFinishes() {
        val activity = open(withIssues)
        val binding = activity.clamdiggerMainBinding
        val shown = mutableListOf<String>()
        for (i in 1..5) {
            assertEquals(activity.issueCount(i, 5), binding.clamdiggerCountText.text.toString())
            shown.add(binding.clamdiggerElement.text.toString())
            // There is no click on the fifth pass, so the loop ends showing the last hit.
            if (i < 5) binding.nextButton.performClick()
            idle()
        }
        assertEquals(listOf("Passive Voice" to "Action", "Suddenly…" to "Action", "Repeated Words" to "Dialogue",
                "Repeated character" to "Character", "Repeated scene heading" to "Scene Heading")
                .map { activity.getString(R.string.clamDiggerNameInElement, it.first, it.second) }, shown)
        // On the last hit the Next button reads Done.
        assertEquals(activity.getString(R.string.clamDiggerDone), binding.nextButton.text.toString())
        binding.prevButton.performClick()
        idle()
        // Going back from hit 5 shows hit 4, the repeated character, which is found once.
        assertEquals(activity.issueCount(4, 5), binding.clamdiggerCountText.text.toString())
        assertEquals(activity.foundOnce(), binding.clamdiggerStatus.text.toString())
        binding.nextButton.performClick()
        idle()
        // At 5 of 5 the button reads Done, so this second click finishes the screen.
        binding.nextButton.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theHighlightMarksTheMatchAndLeavesTheEscapesWhole() {
        val activity = open("INT. HALL - NIGHT\n\nAl & Bo wait… then leave.\n")
        // The escaped & stays as &amp;, and the ellipsis, escaped as a numeric entity, is wrapped
        // whole in the highlight spans rather than cut through.
        assertEquals("Al &amp; Bo wait<span style=\"color:#FFFFFF;\"><span style=\"background-color:#1B5E20;\"><b>&#8230;</b></span></span> then leave.",
                activity.dugClams[0].pretty)
    }

    @Test
    fun scriptWithoutIssuesShowsNothingFound() {
        val activity = open("INT. HOUSE - DAY\n\nAmy waits.\n")
        val binding = activity.clamdiggerMainBinding
        // With no hits, the explanation says nothing was found and Next already reads Done.
        assertEquals(activity.getString(R.string.clamDiggerNothingFound), binding.clamdiggerExplanation.text.toString())
        assertEquals(activity.getString(R.string.clamDiggerDone), binding.nextButton.text.toString())
        binding.nextButton.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun issueSwitchedOffInSettingsIsLeftOutOfTheNextDig() {
        val activity = open(withIssues)
        shadowOf(activity).clickMenuItem(R.id.settingsClam)
        val settings = Robolectric.buildActivity(ClamDiggerSettingsActivity::class.java,
                shadowOf(activity).nextStartedActivity).setup().get()
        val list = settings.clamSettingsViewBinding.clamSettingsRecyclerView
        // Measures and lays out the list by hand so its view holders exist. Without a layout pass,
        // findViewHolderForAdapterPosition would find no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 10000)
        val row = ClamItemViewBinding.bind(list.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals("Passive Voice", row.clamSettingsNameText.text.toString())
        // Unticks Passive Voice, which is the first row in the list and the first hit of
        // withIssues.
        row.clamSettingsNameCheckBox.performClick()
        settings.finish()

        // Digging again uses the changed setting: four hits remain, and Suddenly… becomes the
        // first.
        activity.clamdiggerMainBinding.clamDiggerDigAgainButton.performClick()
        idle()
        assertEquals(activity.issueCount(1, 4), activity.clamdiggerMainBinding.clamdiggerCountText.text.toString())
        assertEquals(activity.getString(R.string.clamDiggerNameInElement, "Suddenly…", "Action"),
                activity.clamdiggerMainBinding.clamdiggerElement.text.toString())
    }

    @Test
    fun digLeavesTheSharedScriptsCharacterNamesAsTheyAre() {
        open(withIssues)
        // Filters the shared current script's elements by type. Both character cues, including the
        // extension, keep their text after the dig.
        assertEquals(listOf("BOB", "BOB (V.O.)"), app.currentScript.elements.filter { it.type == 1 }.map { it.text })
    }
}
