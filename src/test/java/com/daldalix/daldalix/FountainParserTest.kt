/*
 * Tests FastFountainParser on Fountain text. It checks each element's int type and text in order,
 * the scene-number, dual-dialogue and centered flags, the title-page list, comments and notes, and
 * a Parcel round trip. The parser is built straight from a string, so beyond the Robolectric
 * runner that Parcel needs, no activity is involved.
 */
package com.daldalix.daldalix

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FountainParserTest {

    private fun parse(text: String) = FastFountainParser(text)

    private fun typesAndTexts(parser: FastFountainParser) = parser.elements.map { Pair(it.type, it.text) }

    @Test
    fun parsesEveryElementType() {
        val parser = parse("Title: Big Fish\nAuthor: John August\n\n" +
                "INT. HOUSE - DAY #1#\n\nBob enters.\n\nBOB\n(quietly)\nHello.\n\nALICE ^\nHi.\n\n" +
                "[[a note here]]\n\nCUT TO:\n\n===\n\nEXT. PARK - NIGHT\n\n>THE END<\n")
        // Markers are stripped from the texts: the #1# scene number, the ^ on the second cue, the
        // note brackets and the > < around THE END. The title-page lines produce no elements, and
        // the === break has empty text.
        assertEquals(listOf(Pair(12, "INT. HOUSE - DAY"), Pair(5, "Bob enters."), Pair(1, "BOB"),
                Pair(2, "(quietly)"), Pair(4, "Hello."), Pair(1, "ALICE"), Pair(4, "Hi."),
                Pair(11, "a note here"), Pair(3, "CUT TO:"), Pair(7, ""), Pair(12, "EXT. PARK - NIGHT"),
                Pair(5, "THE END")), typesAndTexts(parser))
        val elements = parser.elements
        assertEquals("1", elements[0].sceneNumber)
        assertTrue(elements[2].isDualDialogue && elements[5].isDualDialogue)
        assertTrue(elements[11].isCentered)
        // Each title-page key is its own one-entry map, in file order, with Author stored under
        // authors.
        assertEquals(listOf(mapOf("title" to listOf("Big Fish")), mapOf("authors" to listOf("John August"))),
                parser.titlePage)
        assertEquals("scene-heading", FNElement.elementTypeString(12).lowercase().replace(' ', '-'))
    }

    @Test
    fun headingOrCueWithoutItsBlankLinesIsAction() {
        // A heading with no blank line before it joins the action above it. A cue with no dialogue
        // line under it stays action, and so does a mixed-case one.
        val parser = parse("Action line.\nINT. HOUSE - DAY\n\nBOB\n\nDr. Who\n")
        assertEquals(listOf(Pair(5, "Action line.\nINT. HOUSE - DAY"), Pair(5, "BOB"), Pair(5, "Dr. Who")),
                typesAndTexts(parser))
    }

    @Test
    fun titlePageValuesOnLaterLinesStayWithTheirKey() {
        val parser = parse("Title:\n    Big Fish\nAuthor:\n    John\n    Jane\nSource: novel\n    by Daniel Wallace\n\n" +
                "INT. A - DAY\n")
        assertEquals(listOf(mapOf("title" to listOf("Big Fish")), mapOf("authors" to listOf("John", "Jane")),
                mapOf("source" to listOf("novel", "by Daniel Wallace"))), parser.titlePage)
    }

    @Test
    fun blockCommentsKeepTheirOwnTextAndNotesLeaveDialogue() {
        val parser = parse("/*\none\n*/\n\n/*\ntwo\nend */\n\nBOB\nHello [[aside]] there.\n")
        // The note becomes its own element ahead of the dialogue, which keeps both spaces that
        // stood around the note. Each comment keeps the text between its markers, newlines
        // included.
        assertEquals(listOf(Pair(10, "\none\n"), Pair(10, "\ntwo\nend"), Pair(1, "BOB"), Pair(11, "aside"),
                Pair(4, "Hello  there.")), typesAndTexts(parser))
        // A parser written to a parcel comes back with the same elements, parsed once
        val parcel = Parcel.obtain()
        parcel.writeParcelable(parser, 0)
        parcel.setDataPosition(0)
        assertEquals(typesAndTexts(parser), typesAndTexts(parcel.readParcelable(javaClass.classLoader)!!))
    }

    @Test
    fun titleBlockIsRemovedOnlyAtTheTop() {
        // Only the first block is read as a title page; the repeat after it is plain action.
        val parser = parse("Title: X\n\nTitle: X\n\nINT. A - DAY\n")
        assertEquals(listOf(Pair(5, "Title: X"), Pair(12, "INT. A - DAY")), typesAndTexts(parser))
    }
}
