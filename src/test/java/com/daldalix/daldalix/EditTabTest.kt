/*
 * Robolectric tests for the Edit tab of DaldaLix: undo and redo, Save, Save As in three formats,
 * the New screenplay dialog, Ctrl shortcuts, find and replace, scene renumbering, Final Draft
 * conversion, the Read tab refresh and the unsaved-changes prompt. edit opens a file through a
 * VIEW intent and waits for the Read tab and then the Edit tab to show it. It also stores the
 * controller that click and tearDown use, so every test must assign controller first. Dialogs are
 * driven through ShadowDialog's latest dialog and its buttons, with idle after each tap so posted
 * work runs.
 */
package com.daldalix.daldalix

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class EditTabTest {
    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
    private lateinit var controller: ActivityController<DaldaLix>

    @Before
    fun setUp() {
        // Committed synchronously, before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TaCAgreed", true).commit()
        // New and Save As write to mounted external storage, and the tests look for the files
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /** Pausing ends the house-banner job the Edit tab started. */
    @After
    fun tearDown() {
        // Every test leaves controller set, either through edit or by building DaldaLix directly.
        // A test that opens a second file destroys the first controller itself.
        controller.pause().stop().destroy()
    }

    private fun file(name: String, text: String): Uri {
        // Replaces any earlier content of the file in the app's files directory.
        val file = File(app.filesDir, name)
        file.writeText(text)
        return Uri.fromFile(file)
    }

    private fun viewIntent(uri: Uri) = Intent(app, DaldaLix::class.java).setAction(Intent.ACTION_VIEW).setData(uri)

    /**
     * Opens the file in DaldaLix as a VIEW intent does, waits until the Read tab shows it, shows
     * the Edit tab and returns its fragment.
     */
    private fun edit(uri: Uri, expected: String): ScriptEditFragment {
        controller = Robolectric.buildActivity(DaldaLix::class.java, viewIntent(uri)).setup()
        val pages = controller.get().supportFragmentManager
        // Under FragmentPagerAdapter's "android:switcher" tags, page 0 is the Read tab and page 1
        // the Edit tab.
        val viewer = pages.findFragmentByTag("android:switcher:" + R.id.scriptpager + ":0") as ScriptViewFragment
        val fragment = pages.findFragmentByTag("android:switcher:" + R.id.scriptpager + ":1") as ScriptEditFragment
        // Waits until the Read tab's WebView has loaded HTML containing the expected text.
        waitFor { shadowOf(viewer.binding!!.scriptView).lastLoadDataWithBaseURL?.data?.contains(expected) == true }
        controller.get().mainBinding.scriptpager.currentItem = 1
        // Edits start only when the script model holds the text and the editor shows exactly the
        // same string.
        waitFor { fragment.script!!.text.contains(expected) && fragment.editText.text.toString() == fragment.script!!.text }
        return fragment
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 30 seconds, running posted main-looper work and sleeping 20 ms between
        // checks. On timeout it returns quietly, so the assertions that follow report the failure.
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    private fun click(id: Int) {
        shadowOf(controller.get()).clickMenuItem(id)
        idle()
    }

    /**
     * Throws ClassCastException if the latest dialog is not an androidx AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun button(dialog: Dialog, which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Long-presses Save, chooses a Save As entry and names the new file in the local-storage dialog. */
    private fun saveAs(fragment: ScriptEditFragment, index: Int, name: String, extension: String): File {
        // A long press on Save opens the list of Save As formats. In these tests, index 0 saves
        // Markdown, 1 Final Draft and 2 HTML.
        fragment.saveButton!!.performLongClick()
        idle()
        shadowOf(latestDialog().listView).performItemClick(index)
        idle()
        val nameDialog = latestDialog()
        nameDialog.findViewById<EditText>(R.id.screenplayname)!!.setText(name)
        button(nameDialog, DialogInterface.BUTTON_POSITIVE)
        // Returns the expected path without waiting, so the Final Draft and HTML callers poll
        // until the file has content.
        return File(Environment.getExternalStorageDirectory(), name + extension)
    }

    private val fountain = "INT. HOUSE - DAY\n\nBob enters.\n\nBOB\nHello there.\n\nEXT. ROAD - NIGHT\n\nBob meets Bob.\n"

    @Test
    fun typingIsUndoneAndRedone() {
        val fragment = edit(file("type.fountain", fountain), "Bob")
        fragment.editText.text.insert(0, "FADE IN:\n\n")
        // The script model follows the editor at once, with no wait.
        assertTrue(fragment.script!!.text.startsWith("FADE IN:"))
        // One edit enables Undo and leaves Redo off until something is undone.
        assertTrue(fragment.undoItem!!.isEnabled && !fragment.redoItem!!.isEnabled)
        click(R.id.undoItem)
        assertEquals(fountain, fragment.editText.text.toString())
        assertEquals(fountain, fragment.script!!.text)
        click(R.id.redoItem)
        assertEquals("FADE IN:\n\n$fountain", fragment.editText.text.toString())
    }

    @Test
    fun saveWritesTheEditorTextToTheFile() {
        val uri = file("save.fountain", fountain)
        val fragment = edit(uri, "Bob")
        fragment.editText.text.append("\nTHE END\n")
        fragment.saveButton!!.performClick()
        idle()
        // The file on disk holds exactly the editor text, and the script is no longer marked
        // modified.
        assertEquals("$fountain\nTHE END\n", File(uri.path!!).readText())
        assertFalse(fragment.script!!.isModified)
    }

    @Test
    fun saveAsWritesMarkdownFdxAndHtml() {
        val markdownText = "# Notes\n\nSome *text*.\n"
        val markdown = edit(file("notes.md", markdownText), "Notes")
        // The Markdown file is written unchanged under the new name.
        assertEquals(markdownText, saveAs(markdown, 0, "copy", ".md").readText())
        // Closes the first DaldaLix before edit builds a new one for the Fountain file.
        controller.pause().stop().destroy()

        val fragment = edit(file("scene.fountain", fountain), "Bob")
        val fdx = saveAs(fragment, 1, "scene", ".fdx")
        waitFor { fdx.length() > 0 }
        val fdxText = fdx.readText()
        assertTrue(fdxText, fdxText.contains("<FinalDraft DocumentType=\"Script\""))
        assertTrue(fdxText, fdxText.contains("<Paragraph Type=\"Scene Heading\"><Text>INT. HOUSE - DAY</Text>"))
        assertTrue(fdxText, fdxText.contains("<Paragraph Type=\"Character\"><Text>BOB</Text>"))
        val html = saveAs(fragment, 2, "scene", ".html")
        waitFor { html.length() > 0 }
        assertTrue(html.readText().contains("INT. HOUSE - DAY"))
        assertTrue(html.readText().contains("<html"))
    }

    @Test
    fun newScreenplayRefusesAnEmptyNameStartsABlankScriptAndAsksBeforeOverwriting() {
        val fragment = edit(file("old.fountain", fountain), "Bob")
        click(R.id.newItem)
        val nameDialog = latestDialog()
        // Confirming with the name field empty keeps a name dialog on screen and leaves the open
        // script untouched.
        button(nameDialog, DialogInterface.BUTTON_POSITIVE)
        val again = latestDialog()
        assertTrue(again.isShowing)
        assertEquals(fountain, fragment.editText.text.toString())
        again.findViewById<EditText>(R.id.screenplayname)!!.setText("draft")
        button(again, DialogInterface.BUTTON_POSITIVE)
        // The bare name gets the .fountain extension, and the file is created in external storage.
        val draft = File(Environment.getExternalStorageDirectory(), "draft.fountain")
        assertTrue(draft.exists())
        assertEquals("", fragment.editText.text.toString())
        assertEquals(Uri.fromFile(draft), fragment.script!!.uri)
        // The same name again asks before overwriting, and Overwrite goes ahead.
        click(R.id.newItem)
        // No name is typed this time, yet the overwrite prompt appears instead of the empty-name
        // refusal, so the field is not empty here.
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        val prompt = latestDialog()
        assertEquals(app.getString(R.string.dialog_overwrite_this_file),
            prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        button(prompt, DialogInterface.BUTTON_POSITIVE)
        // Overwrite closes the prompt without opening another dialog, and the script stays on
        // draft.fountain.
        assertTrue(latestDialog() === prompt && !prompt.isShowing)
        assertEquals(Uri.fromFile(draft), fragment.script!!.uri)
    }

    @Test
    fun aNewScreenplayFromTheLauncherIsFountainAndCtrlSSavesIt() {
        // Built with no intent, as when the app is launched from the home screen.
        controller = Robolectric.buildActivity(DaldaLix::class.java).setup()
        idle()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.scriptpager + ":1") as ScriptEditFragment
        activity.mainBinding.scriptpager.currentItem = 1
        idle()
        // Sends Ctrl+N as a key-up event with the Ctrl meta state, which opens the same name
        // dialog as the New menu item.
        activity.onKeyUp(KeyEvent.KEYCODE_N, KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON))
        idle()
        val nameDialog = latestDialog()
        nameDialog.findViewById<EditText>(R.id.screenplayname)!!.setText("fresh")
        button(nameDialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Script.ScriptTypes.FOUNTAIN, fragment.script!!.type)
        fragment.editText.text.append("EXT. FIELD - DAY\n")
        // Ctrl+S saves the typed line to fresh.fountain, and the file's whole content is then that
        // line.
        activity.onKeyUp(KeyEvent.KEYCODE_S, KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON))
        idle()
        assertEquals("EXT. FIELD - DAY\n", File(Environment.getExternalStorageDirectory(), "fresh.fountain").readText())
    }

    @Test
    fun anEditShowsInTheReadTab() {
        val fragment = edit(file("read.fountain", fountain), "Bob")
        fragment.editText.text.append("\nEXT. HARBOUR - DAWN\n")
        val viewer = controller.get().scriptViewFragment!!
        controller.get().mainBinding.scriptpager.currentItem = 0
        // After switching to page 0, the test waits until the WebView's HTML contains the new
        // heading.
        waitFor { shadowOf(viewer.binding!!.scriptView).lastLoadDataWithBaseURL?.data?.contains("HARBOUR") == true }
        assertTrue(shadowOf(viewer.binding!!.scriptView).lastLoadDataWithBaseURL!!.data.contains("EXT. HARBOUR - DAWN"))
    }

    @Test
    fun findAndReplaceTheNextAndAllOccurrences() {
        val text = "Bob met Bob and Bob.\n"
        val fragment = edit(file("find.fountain", text), "Bob")
        fragment.editText.setSelection(0, 3)
        click(R.id.searchItem)
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.searchText)!!.setText("Bob")
        dialog.findViewById<EditText>(R.id.replaceText)!!.setText("Ann")
        // Neutral replaces one match. The first "Bob" becomes "Ann", and the selection moves to
        // the next "Bob", which starts at 8 because "Ann met " is eight characters long.
        button(dialog, DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Ann met Bob and Bob.\n", fragment.editText.text.toString())
        assertEquals(8, fragment.editText.selectionStart)
        click(R.id.searchItem)
        // Negative replaces every remaining match.
        button(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Ann met Ann and Ann.\n", fragment.editText.text.toString())
    }

    @Test
    fun renumberScenesNumbersEachHeading() {
        val fragment = edit(file("numbers.fountain", "INT. HOUSE - DAY #7#\n\nBob enters.\n\nEXT. ROAD - NIGHT\n\nRain.\n"), "Rain")
        click(R.id.renumberItem)
        waitFor { fragment.editText.text.contains("#2#") }
        // The old #7# becomes #1#, the second heading gains #2#, and the result ends with one more
        // newline than the input.
        assertEquals("INT. HOUSE - DAY #1#\n\nBob enters.\n\nEXT. ROAD - NIGHT #2#\n\nRain.\n\n", fragment.editText.text.toString())
    }

    @Test
    fun finalDraftIsConvertedToFountain() {
        val fdx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FinalDraft DocumentType=\"Script\" Template=\"No\" Version=\"1\">\n<Content>\n" +
            "<Paragraph Type=\"Scene Heading\"><Text>INT. HOUSE - DAY</Text></Paragraph>\n" +
            "<Paragraph Type=\"Action\"><Text>Bob enters.</Text></Paragraph>\n</Content>\n</FinalDraft>\n"
        val fragment = edit(file("old.fdx", fdx), "Bob enters.")
        // Conversion can finish after the click, so the test polls until the script type is
        // Fountain, no Paragraph tag is left and the action line is still there.
        fragment.binding!!.convertToFountainButton.performClick()
        val converted = { fragment.script!!.type == Script.ScriptTypes.FOUNTAIN && !fragment.editText.text.contains("<Paragraph") }
        waitFor { converted() && fragment.editText.text.contains("Bob enters.") }
        assertTrue(fragment.editText.text.toString(), converted())
        assertTrue(fragment.editText.text.toString(), fragment.editText.text.contains("INT. HOUSE - DAY"))
    }

    @Test
    fun loadingAnotherFileWithEditsAsksAboutUnsavedChanges() {
        val fragment = edit(file("first.fountain", fountain), "Bob")
        fragment.editText.text.append("More.\n")
        // Delivers a second file to the running DaldaLix while the first file still has unsaved
        // typing.
        controller.newIntent(viewIntent(file("second.fountain", "EXT. SEA - DAY\n")))
        idle()
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.dialog_save_your_changes),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }
}
