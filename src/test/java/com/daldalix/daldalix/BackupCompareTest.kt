/*
 * Robolectric tests for the manual save history and the screenplay compare screen, both reached
 * from the Edit tab's menu. Each test opens a Fountain file through edit, which builds DaldaLix
 * and stores its controller. menu reads that controller, so edit must run first. save appends text
 * and taps Save to add a backup row. menu then launches the history or compare activity from the
 * intent DaldaLix started, and rows reads the visible list rows from top to bottom.
 */
package com.daldalix.daldalix

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.daldalix.daldalix.backup.DSBackupActivity
import com.daldalix.daldalix.backup.DSBackupHelper
import com.daldalix.daldalix.compare.ScriptCompareActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BackupCompareTest {
    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
    private lateinit var controller: ActivityController<DaldaLix>
    /**
     * The text has ten newline characters. The line counts expected below are one more than the
     * number of newlines, so appending "\nTHE END\n" gives 13 and a further "\nFADE OUT.\n" gives
     * 15.
     */
    private val fountain = "INT. HOUSE - DAY\n\nBob enters.\n\nBOB\nHello there.\n\nEXT. ROAD - NIGHT\n\nBob meets Bob.\n"

    @Before
    fun setUp() {
        // Committed synchronously, so the flag is stored before any activity in a test is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TaCAgreed", true).commit()
    }

    /**
     * Writes the text into the app's files directory, replacing any earlier content, and returns a
     * file Uri for it.
     */
    private fun file(name: String, text: String) = Uri.fromFile(File(app.filesDir, name).apply { writeText(text) })

    /** Opens the file in DaldaLix as a VIEW intent does and returns its Edit tab. */
    private fun edit(name: String): ScriptEditFragment {
        controller = Robolectric.buildActivity(DaldaLix::class.java,
            Intent(app, DaldaLix::class.java).setAction(Intent.ACTION_VIEW).setData(file(name, fountain))).setup()
        // Page 1 of the pager is the Edit tab.
        controller.get().mainBinding.scriptpager.currentItem = 1
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the Edit page's fragment.
        val fragment = controller.get().supportFragmentManager
            .findFragmentByTag("android:switcher:" + R.id.scriptpager + ":1") as ScriptEditFragment
        // Typing starts only once both the editor widget and the script model hold the whole file
        // text.
        waitFor(250) { fragment.editText.text.toString() == fountain && fragment.script?.text == fountain }
        return fragment
    }

    /** Types the text and taps the editor's save button, which records a manual backup. */
    private fun save(fragment: ScriptEditFragment, more: String) {
        // Keeps two back-to-back saves from falling in the same millisecond.
        Thread.sleep(5)
        fragment.editText.text.append(more)
        fragment.saveButton!!.performClick()
        idle()
    }

    /** Chooses the Edit menu item and starts the screen it asks for. */
    private fun <T : Activity> menu(id: Int, type: Class<T>): T {
        shadowOf(controller.get()).clickMenuItem(id)
        idle()
        // The menu action only starts an intent. The test builds the target screen from it by
        // hand, after checking which activity it names.
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    private fun rows(history: DSBackupActivity, id: Int): List<String> {
        val list: RecyclerView = history.dsbackupActivityBinding.backupRecyclerView
        // Reads only the child views currently attached, so the result follows screen order
        // (newest first for the history) and covers only the rows laid out.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun twoSavesAreListedNewestFirstWithReasonAndLines() {
        val fragment = edit("history.fountain")
        save(fragment, "\nTHE END\n")
        save(fragment, "\nFADE OUT.\n")
        val history = menu(R.id.saveHistoryItem, DSBackupActivity::class.java)
        assertEquals(View.GONE, history.dsbackupActivityBinding.backupNoSave.visibility)
        assertEquals(listOf("15", "13"), rows(history, R.id.saveitem_lineCount))
        assertEquals(listOf("Manually saved", "Manually saved"), rows(history, R.id.saveitem_savetype))
        assertEquals(listOf("history.fountain", "history.fountain"), rows(history, R.id.saveitem_filename))
    }

    @Test
    fun restoreOpensDaldaLixOnTheRescuedText() {
        val fragment = edit("lost.fountain")
        save(fragment, "\nTHE END\n")
        // An older save from a provider the app does not know
        DSBackupHelper(app).writableDatabase.insert("backup", null, ContentValues().apply {
            // A timestamp of 0 makes this row older than the save above, so it sits at position 1
            // of the newest-first list.
            put("saveName", "other.fountain"); put("uri", "content://org.example.docs/1"); put("timestamp", 0L)
            put("content", DSBackupHelper.compress("x")); put("saveReason", 1); put("byteCount", 1); put("lineCount", 1) })
        val history = menu(R.id.saveHistoryItem, DSBackupActivity::class.java)
        val sheet = history.dsbackupActivityBinding.bottomSheet
        // The foreign row hides the provider detail, while the app's own save at position 0 shows
        // it.
        history.dsbackupActivityBinding.backupRecyclerView.getChildAt(1).performClick()
        assertEquals(View.GONE, sheet.detailsProvider.visibility)
        history.dsbackupActivityBinding.backupRecyclerView.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, sheet.detailsProvider.visibility)
        // Advances the main looper clock by a second so the bottom sheet has settled before its
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, history.behavior.state)
        assertEquals("lost.fountain", sheet.detailsFilename.text.toString())
        assertEquals("13", sheet.detailsLineCount.text.toString())
        sheet.detailsActionButton.performClick()
        val intent = shadowOf(history).nextStartedActivity
        assertEquals(DaldaLix::class.java.name, intent.component!!.className)
        assertEquals(File(app.cacheDir, "Rescue lost.fountain").path, intent.data!!.path)
        assertTrue(history.isFinishing)
        // Delivers the restore intent to the DaldaLix instance already running, whose Edit
        // fragment is then expected to load the rescued text.
        controller.newIntent(intent)
        waitFor(250) { fragment.script?.uri == intent.data && fragment.editText.text.toString() == "$fountain\nTHE END\n" }
        assertEquals("$fountain\nTHE END\n", fragment.script!!.text)
    }

    @Test
    fun pruningKeepsOnlyTheNewestMaxSaves() {
        // The limit is stored as a string. With 2, the three saves (13, 15 and 17 lines) leave
        // only 17 and 15.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefsMaxSaves", "2").commit()
        val fragment = edit("pruned.fountain")
        save(fragment, "\nONE\n")
        save(fragment, "\nTWO\n")
        save(fragment, "\nTHREE\n")
        val history = menu(R.id.saveHistoryItem, DSBackupActivity::class.java)
        assertEquals(2, history.dsbackupActivityBinding.backupRecyclerView.adapter!!.itemCount)
        assertEquals(listOf("17", "15"), rows(history, R.id.saveitem_lineCount))
    }

    @Test
    fun emptyHistoryShowsTheEmptyView() {
        // No save is made, so the history has no rows.
        edit("new.fountain")
        val history = menu(R.id.saveHistoryItem, DSBackupActivity::class.java)
        assertEquals(View.VISIBLE, history.dsbackupActivityBinding.backupNoSave.visibility)
        assertEquals(0, history.dsbackupActivityBinding.backupRecyclerView.adapter!!.itemCount)
    }

    @Test
    fun cancellingThePickerClosesCompareWithoutOpeningItAgain() {
        edit("mine.fountain")
        shadowOf(controller.get()).clickMenuItem(R.id.compareScriptItem)
        val compare = Robolectric.buildActivity(ScriptCompareActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup()
        // Drains every queued start-for-result intent and keeps the pick requests, so each call
        // also empties the queue.
        fun picks() = generateSequence { shadowOf(compare.get()).nextStartedActivityForResult }
            .map { it.intent }.filter { it.action == "com.daldalix.ACTION_PICK" }.toList()
        val pick = picks().single()
        // The cancel result is delivered between pause and resume, the order in which a result
        // arrives on a device.
        compare.pause()
        shadowOf(compare.get()).receiveResult(pick, Activity.RESULT_CANCELED, null)
        compare.resume()
        assertTrue(compare.get().isFinishing)
        // After a cancel the screen finishes instead of issuing a second pick.
        assertEquals(listOf<Intent>(), picks())
    }

    @Test
    fun compareMarksTheInsertedAndDeletedWords() {
        edit("mine.fountain")
        val compare = menu(R.id.compareScriptItem, ScriptCompareActivity::class.java)
        val pick = shadowOf(compare).nextStartedActivityForResult.intent
        assertEquals("com.daldalix.ACTION_PICK", pick.action)
        // The flag travels as the string "false", not as a boolean extra.
        assertEquals("false", pick.getStringExtra("isSubscribedToNoAds"))
        // Only one sentence differs, so the diff has a single changed span in the first scene.
        val other = file("theirs.fountain", fountain.replace("Bob enters.", "Bob leaves quietly."))
        shadowOf(compare).receiveResult(pick, Activity.RESULT_OK, Intent().setData(other))
        // The task's setup has run by the time it is started
        assertEquals("<b>Compare screenplays</b>", shadowOf(compare.findViewById<WebView>(R.id.diffView)).lastLoadDataWithBaseURL.data)
        var html = ""
        // Keeps the latest loaded HTML for the assertion messages and waits until diff markup
        // replaces the heading.
        waitFor(250) { html = shadowOf(compare.findViewById<WebView>(R.id.diffView)).lastLoadDataWithBaseURL?.data ?: ""; html.contains("<del") }
        // The picked file's words are marked deleted and the open script's words inserted.
        assertTrue(html, html.contains("leaves quietly</del>"))
        assertTrue(html, html.contains("enters</ins>"))
        assertTrue(html, html.contains("Bob meets Bob."))
    }
}
