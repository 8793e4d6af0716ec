/*
 * Tests Script, which renders its text to HTML according to its type. The tests also cover
 * FNPaginator page splitting, the parcelled FNHTMLScript, and file loading and conversion. Each
 * test gets a fresh Script built around a DaldaLix activity that is only constructed, never
 * created. render sets the type and text, calls render and returns output. Fountain pages come out
 * as page-break paragraphs numbered from page1, with the number left blank on the first page.
 */
package com.daldalix.daldalix

import android.net.Uri
import android.os.Parcel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScriptRenderTest {

    private lateinit var script: Script

    /**
     * One numbered heading, an action with a bold run, a full dialogue block, a transition, and
     * two actions that are bold throughout.
     */
    private val fdx = """<?xml version="1.0" encoding="UTF-8" standalone="no" ?>
<FinalDraft DocumentType="Script" Template="No" Version="1"><Content>
<Paragraph Number="1" Type="Scene Heading"><Text>INT. HOUSE - DAY</Text></Paragraph>
<Paragraph Type="Action"><Text>Bob </Text><Text Style="Bold">enters</Text><Text>.</Text></Paragraph>
<Paragraph Type="Character"><Text>BOB</Text></Paragraph>
<Paragraph Type="Parenthetical"><Text>(quietly)</Text></Paragraph>
<Paragraph Type="Dialogue"><Text>Hello.</Text></Paragraph>
<Paragraph Type="Transition"><Text>CUT TO:</Text></Paragraph>
<Paragraph Type="Action"><Text Style="Bold">Boom.</Text></Paragraph>
<Paragraph Type="Action"><Text Style="Bold">Bang.</Text></Paragraph>
</Content></FinalDraft>
"""

    @Before
    fun makeScript() {
        script = Script(Robolectric.buildActivity(DaldaLix::class.java).get())
    }

    private fun render(type: Script.ScriptTypes, text: String): String {
        script.type = type
        script.text = text
        script.render()
        return script.output
    }

    @Test
    fun fountainBecomesPagedScreenplayHtml() {
        val html = render(Script.ScriptTypes.FOUNTAIN, "Title: Big Fish\nAuthor: John August\n\n" +
                "INT. HOUSE - DAY #1#\n\nBob *enters*.\n\nANN\nHi.\n\nBOB ^\nHello.\n\nHe sits.\n\nBOB\nWell.\n\n" +
                "[[a note]]\n\n===\n\nEXT. PARK - NIGHT\n\nBOB\nAgain.\n")
        // The title page becomes its own div, with a written-by credit between the title and the
        // authors.
        assertTrue(html.contains("<div id='script-title'><p class='title'>Big Fish<br></p>" +
                "<p class='credit'>written by</p><p class='authors'>John August<br></p></div>"))
        // Traced through: ANN and then the caret cue form a dual-dialogue pair. The later BOB cue,
        // after action in the same scene, gets CONT'D with its apostrophe escaped. *enters*
        // becomes an em holding an italic span. The === break opens page2, numbered 2., and the
        // note never reaches the HTML.
        assertTrue(html.contains("<p class='page-break' id='page1'><span class='page-number'></span></p>\n" +
                "<p class='scene-heading'><span class='scene-number-left'>1</span>INT. HOUSE - DAY<span class='scene-number-right'>1</span></p>\n" +
                "<p class='action'>Bob <em><span class=\"italic\">enters</span></em>.</p>\n" +
                "<div class='dual-dialogue'>\n<div class='dual-dialogue-left'>\n<p class='character'>ANN</p>\n<p class='dialogue'>Hi.</p>\n" +
                "</div>\n<div class='dual-dialogue-right'>\n<p class='character'>BOB</p>\n<p class='dialogue'>Hello.</p>\n</div>\n</div>\n" +
                "<p class='action'>He sits.</p>\n<p class='character'>BOB (CONT&#39;D)</p>\n<p class='dialogue'>Well.</p>\n" +
                "<p class='page-break' id='page2'><span class='page-number'>2.</span></p>\n" +
                "<p class='scene-heading'>EXT. PARK - NIGHT</p>\n<p class='character'>BOB</p>\n<p class='dialogue'>Again.</p>\n</section>"))
        assertFalse(html.contains("a note"))
        assertEquals(2, script.pageCount)
        assertEquals("Big Fish", script.title)
    }

    @Test
    fun everyForcedBreakStartsANumberedPage() {
        // Two forced breaks give three pages, and the last page's break carries the number 3.
        val html = render(Script.ScriptTypes.FOUNTAIN, "One.\n\n===\n\nTwo.\n\n===\n\nThree.\n")
        assertEquals(3, script.pageCount)
        assertTrue(html.contains("<p class='page-break' id='page3'><span class='page-number'>3.</span></p>\n<p class='action'>Three.</p>"))
    }

    @Test
    fun aBreakInsertedBeforeAGluedSceneHeadingClosesItsPage() {
        // Sixty scenes of heading plus action overflow a page, so the paginator must break some of
        // them.
        script.text = (1..60).joinToString("") { "INT. ROOM $it - DAY\n\nA long line of action that takes a whole row or two.\n\n" }
        script.prepare()
        val paginator = FNPaginator(script, ArrayList())
        // runBlocking waits for the suspend function paginateForSize to finish.
        runBlocking { FNPaginator.paginateForSize(paginator) }
        assertTrue(paginator.pages.size > 1)
        for (page in paginator.pages) {
            // An element of type 7, the type === parses to, may appear only as the last element of
            // a page.
            assertTrue(page.dropLast(1).none { it.type == 7 })
        }
    }

    @Test
    fun aSplitDialogueKeepsEachLineOnceAndItsPageWithinTheLimit() {
        fun paginate(text: String): List<List<FNElement>> {
            script.text = text
            script.prepare()
            return FNPaginator(script, ArrayList()).also { runBlocking { FNPaginator.paginateForSize(it) } }.pages
        }
        // A page's height as the test counts it: each element's measured rows at its line width,
        // plus 12 per indent step, leaving out type 8 elements.
        fun height(page: List<FNElement>) = page.filter { it.type != 8 }.sumOf {
            FNPaginator.measureHeight(it.text, FNPaginator.lineWidth(it)) + 12 * FNPaginator.indentFactor(it) }
        fun rows(n: Int, line: (Int) -> String) = (1..n).joinToString("\n", transform = line)
        // Lines with no sentence end all reach the pages
        var pages = paginate("Action.\n\nBOB\n" + rows(60) { "word$it" } + "\n")
        // All 60 lines without a sentence end come back in the type 4 elements, in order, each
        // once.
        assertEquals(rows(60) { "word$it" }, pages.flatten().filter { it.type == 4 }.joinToString("\n") { it.text.trim() })
        // What stays on the first page fits in it
        pages = paginate("Action.\n\nBOB\nHi.\n(beat)\nThere.\n\nBOB\n" + rows(60) { "Sentence $it is here." } + "\n")
        assertTrue(pages.size > 1)
        // Only pages that end in a type 8 element are checked against pageHeight.
        assertTrue(pages.filter { it.last().type == 8 }.all { height(it) <= FNPaginator.pageHeight })
        // The parenthetical before a split that keeps nothing moves on once, and the split text once
        pages = paginate(rows(11) { "Action row $it" } + "\n\nBOB\nLine one.\n(beat one)\nLine two.\n(beat two)\n" +
                rows(25) { "Then sentence $it." } + "\n")
        val texts = pages.flatten().map { it.text }
        // After the eleven action rows, page 2 opens with the cue repeated as BOB (CONT'D) and
        // then (beat two). The next two checks show that (beat two) and the split text's first
        // sentence each appear once.
        assertEquals(listOf("BOB (CONT'D)", "(beat two)"), pages[1].take(2).map { it.text })
        assertEquals(1, texts.count { it.contains("(beat two)") })
        assertEquals(1, texts.count { it.contains("Then sentence 1.") })
    }

    @Test
    fun parcelledRenderKeepsItsPartsButNoContext() {
        val rendered = FNHTMLScript(ArrayList(), script.activity.baseContext, script, "<p>x</p>")
        val parcel = Parcel.obtain()
        parcel.writeParcelable(rendered, 0)
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<FNHTMLScript>(javaClass.classLoader)!!
        assertEquals("<p>x</p>", copy.html)
        // html survives the parcel but the Context does not, so myContext comes back null.
        assertNull(copy.myContext)
    }

    @Test
    fun markdownGoesThroughCommonmarkWithItsExtensions() {
        val html = render(Script.ScriptTypes.MARKDOWN, "# Heading\n\n*em* ~~gone~~ ++added++\n\n| a | b |\n|---|---|\n| 1 | 2 |\n\n" +
                "- [x] done\n\n[plain](http://example.com) [safe](https://example.com) <b>raw</b>\n")
        assertTrue(html.startsWith("<html><head><style>"))
        assertTrue(html.contains(".markdown-body"))
        assertTrue(html.contains("<h1 id=\"heading\">Heading</h1>"))
        assertTrue(html.contains("<em>em</em> <del>gone</del> <ins>added</ins>"))
        assertTrue(html.contains("<td>1</td>"))
        assertTrue(html.contains("type=\"checkbox\""))
        // The http link loses its address while the https one keeps it. Both get rel nofollow, and
        // the raw b tag is escaped rather than passed through.
        assertTrue(html.contains("<a rel=\"nofollow\" href=\"\">plain</a> <a rel=\"nofollow\" href=\"https://example.com\">safe</a> &lt;b&gt;raw&lt;/b&gt;"))
    }

    @Test
    fun finalDraftGoesThroughTheStylesheet() {
        val html = render(Script.ScriptTypes.FINAL_DRAFT, fdx)
        assertTrue(html.contains("<!--endofstyle-->"))
        // The stylesheet output uses double quotes where the Fountain renderer uses single ones,
        // and a bold run becomes a span of class bold.
        assertTrue(html.contains("<p class=\"scene-heading\"><span class=\"scene-number-left\">1</span>INT. HOUSE - DAY<span class=\"scene-number-right\">1</span></p>" +
                "<p class=\"action\">Bob <span class=\"bold\">enters</span>.</p><p class=\"character\">BOB</p>" +
                "<p class=\"parenthetical\">(quietly)</p><p class=\"dialogue\">Hello.</p><p class=\"transition\">CUT TO:</p>"))
        assertTrue(script.isScreenplay && script.needsConversion)
    }

    @Test
    fun finalDraftConvertsToFountain() {
        script.type = Script.ScriptTypes.FINAL_DRAFT
        script.text = fdx
        script.uri = Uri.parse("file:///sdcard/Documents/house.fdx")
        assertTrue(script.importFinalDraft())
        assertEquals(Script.ScriptTypes.FOUNTAIN, script.type)
        // Conversion rewrites bold runs as **, keeps the scene number as #1#, forces the
        // transition with >, and leaves each bold paragraph separate.
        assertTrue(script.text.contains("INT. HOUSE - DAY #1#\n\nBob **enters**.\n\nBOB\n(quietly)\nHello.\n\n> CUT TO:\n\n**Boom.**\n\n**Bang.**"))
        // The rendered output carries the import header, which names the source file's last path
        // segment and the app.
        assertTrue(script.output.contains("<p class='import-from'>Imported from: house.fdx<br></p><p class='import-by'>Imported by: DaldaLix<br></p>"))
        assertTrue(script.output.contains("<p class='parenthetical'>(quietly)</p>\n<p class='dialogue'>Hello.</p>\n<p class='transition'>CUT TO:</p>"))
    }

    @Test
    fun trelbyAndCeltxBecomeStyledHtml() {
        // Each line's prefix after the header lines picks the element class, and all paragraphs
        // land in one section.
        val trelby = render(Script.ScriptTypes.TRELBY, "#Version 3\n#Start-Script\n.\\INT. HOUSE - DAY\n._BOB\n.:Hello.\n")
        assertTrue(trelby.contains("<section><p class=\"scene-heading\">INT. HOUSE - DAY</p><p class=\"character\">BOB</p><p class=\"dialogue\">Hello.</p></section>"))
        val celtx = render(Script.ScriptTypes.CELTX, "<html><head><link href=\"chrome://celtx/content/style/film/USLetter/Normal.css\"></head>\n<body></body></html>")
        // The second text's stylesheet link is pointed at a bundled asset, the endofstyle marker
        // goes after the head, and a newline is added at the end.
        assertEquals("<html><head><link href=\"file:///android_asset/css/celtx.css\"></head><!--endofstyle-->\n<body></body></html>\n", celtx)
    }

    @Test
    fun loadTextReadsTheUriAndTakesTheTypeFromItsName() {
        val file = File.createTempFile("notes", ".md")
        file.writeText("# Hi")
        script.uri = Uri.fromFile(file)
        // The first value of the returned pair reports success, and the .md extension picks
        // MARKDOWN.
        assertTrue(script.loadText().first)
        assertEquals(Script.ScriptTypes.MARKDOWN, script.type)
        // The loaded text gains a final newline, while the file itself stays unchanged.
        assertEquals("# Hi\n", script.text)
        assertTrue(script.isWritable(script.uri))
        assertEquals("# Hi", file.readText())
        script.uri = Uri.fromFile(File(file.parent, "missing.fountain"))
        assertFalse(script.loadText().first)
    }
}
