/*
 * Robolectric tests of reading a script aloud and of printing it. The speech test renders a
 * Fountain script, starts ScriptToSpeech, answers the engine-data check and the engine's init by
 * hand, and then checks the spoken lines, the pitch and the stop button. The print test swaps in
 * RecordingPrintManager, whose static jobs list collects each print call, and PrintableWebView. It
 * opens a file through a VIEW intent and prints twice, expecting the notice dialog only the first
 * time; each print is checked after finishPage has completed the offscreen page.
 */
package com.daldalix.daldalix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Records the jobs handed to PrintManager; Robolectric has no print service. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Keeps the job name and the paper size, which is null when no attributes are given, and
     * returns no job, so nothing is printed.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(Pair(printJobName, attributes?.mediaSize))
        return null
    }

    companion object {
        /**
         * Shared by every shadowed PrintManager; the print test clears it first so its count
         * starts at zero.
         */
        val jobs = ArrayList<Pair<String, PrintAttributes.MediaSize?>>()
    }
}

/** Robolectric's WebView has no print adapter: this one gives an empty adapter. */
@Implements(WebView::class)
class PrintableWebView : ShadowWebView() {
    /**
     * Neither callback answers, so the print framework never gets a layout or a file from this
     * adapter.
     */
    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, signal: CancellationSignal?,
                              callback: LayoutResultCallback?, extras: Bundle?) {}
        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?,
                             signal: CancellationSignal?, callback: WriteResultCallback?) {}
    }
}

@RunWith(RobolectricTestRunner::class)
class SpeechPrintTest {
    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun readAloudSpeaksTheLinesInOrderWithTheVoiceSettingsAndStops() {
        prefs.edit().putString("gender", "male").commit()
        // Built but not set up, so onCreate never runs; the activity only hosts this Script, which
        // is rendered before ScriptToSpeech starts.
        Script(Robolectric.buildActivity(DaldaLix::class.java).get()).apply {
            type = Script.ScriptTypes.FOUNTAIN
            // #1# is read out as "Scene #: 1" and INT. as "Interior.", as asserted below.
            text = "INT. HOUSE - DAY #1#\n\nBob enters.\n\nBOB\nHello there.\n"
            render()
        }
        // started as ScriptViewFragment.openTextToSpeech starts it
        val intent = Intent(app, ScriptToSpeech::class.java).putExtra("isSubscribedToNoAds", "false")
        val activity = Robolectric.buildActivity(ScriptToSpeech::class.java, intent).setup().get()
        // The first activity started for a result must be the engine's voice-data check.
        val check = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.action)
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, Intent())
        val tts = shadowOf(activity.scriptSpeech)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Waits for one utterance per scriptText entry; blank entries count here, while the check
        // below trims them and drops them.
        waitFor { tts.spokenTextList.size == activity.scriptText.size }

        assertEquals(listOf("Scene #: 1", "Interior. HOUSE - DAY", "Bob enters.", "BOB", "Hello there."),
                tts.spokenTextList.map { it.trim() }.filter { it.isNotEmpty() })
        // male voice: the lower pitch, 0.65
        assertEquals(65, ReflectionHelpers.getField<Bundle>(activity.scriptSpeech, "mParams")
                .getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))

        activity.speechBinding.stopplay.performClick()
        // Runs main-looper tasks due in the next two seconds, so work that the stop button posts
        // with a delay runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(tts.isStopped)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class, PrintableWebView::class])
    fun printShowsTheNoticeOnlyOnceAndSendsTheTitleAndPaperSize() {
        RecordingPrintManager.jobs.clear()
        // paperSize "2" is expected to reach the print job as ISO A4.
        prefs.edit().putBoolean("TaCAgreed", true).putString("paperSize", "2").commit()
        val file = File(app.filesDir, "Big Fish.fountain")
        file.writeText("INT. HOUSE - DAY\n\nBOB\nHello there.\n")
        val intent = Intent(app, DaldaLix::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file))
        val activity = Robolectric.buildActivity(DaldaLix::class.java, intent).setup().get()
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the first page.
        val fragment = activity.supportFragmentManager
            .findFragmentByTag("android:switcher:" + R.id.scriptpager + ":0") as ScriptViewFragment
        waitFor { fragment.script?.isLoaded == true }

        shadowOf(activity).clickMenuItem(R.id.printwebview)
        // The first print shows a notice holding printdialogtxt; its positive button goes on to
        // print.
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(notice.findViewById(R.id.printdialogtxt))
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val printer = ReflectionHelpers.getField<PrintDoer>(fragment, "printer")
        finishPage(printer)
        assertEquals(listOf(Pair("Big Fish.fountain", PrintAttributes.MediaSize.ISO_A4)), RecordingPrintManager.jobs)

        // the second time prints straight away
        val dialogs = ShadowDialog.getShownDialogs().size
        shadowOf(activity).clickMenuItem(R.id.printwebview)
        idle()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        finishPage(printer)
        assertEquals(2, RecordingPrintManager.jobs.size)
    }

    /** Lets the offscreen print page finish loading and its last script return. */
    private fun finishPage(printer: PrintDoer) {
        val page = shadowOf(printer.webView!!)
        // The shadow WebView loads no page, so its client is told by hand that the page finished.
        page.webViewClient.onPageFinished(printer.webView!!, "file:///android_asset/")
        // Answers the page's last evaluateJavascript call with null.
        page.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        idle()
    }
}
