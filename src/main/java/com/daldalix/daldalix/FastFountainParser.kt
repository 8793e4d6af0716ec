/*
 * Parses screenplay-style plain text into a list of typed FNElement objects and a list of
 * title-page entries, all during construction. parseScript first treats the leading paragraph as a
 * title page of "Key: value" lines and removes it from the text if it looks like one. It then
 * walks the remaining lines once, classifying each line by a fixed order of checks into an element
 * created through create. Several flags and counters carry state from one line to the next:
 * blankLines, isDialogue, inBlockComment and the comment buffer. A last pass stores
 * whitespace-trimmed text for every element except ACTION and BLOCK_COMMENT. The regex matchers
 * live in the companion, so every parse shares them and resets them on each line before use, and
 * parcelling keeps only the text.
 */
package com.daldalix.daldalix

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import androidx.annotation.WorkerThread
import androidx.collection.ArrayMap

import com.daldalix.daldalix.FNElement.Companion.create

import java.util.Locale
import java.util.regex.Pattern

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * Parsing happens in init, so constructing the object does all the work. Script passes its own
 * elements list, so parsed elements are appended to the script's own list. After an
 * OutOfMemoryError, both lists keep whatever was added before the failure.
 */
@WorkerThread
@Parcelize
class FastFountainParser
(
        val text: String,
        val elements: ArrayList<FNElement> = ArrayList(),
        val titlePage: ArrayList<Map<String, List<String>>> = ArrayList())
    : Parcelable
{
    init {
        try {
            // parseScript returns nothing; its only results are what it appends to the two lists
            // passed in, which are the constructor properties.
            parseScript(text, elements, titlePage)
        } catch (e: OutOfMemoryError) {
            Log.e("DaldaLix", "Memory Error parsing contents!")
        }
    }

    //region Companion Object
    companion object : Parceler<FastFountainParser> {
        // Only the text is parcelled: init parses it again when the parser is recreated.
        override fun FastFountainParser.write(parcel: Parcel, flags: Int) = parcel.writeString(text)

        /**
         * The written value is the non-null text, so readString gives it back, and building a new
         * parser runs init again to rebuild elements and titlePage.
         */
        override fun create(parcel: Parcel) = FastFountainParser(parcel.readString()!!)

        // Element types
        private const val SECTION_HEADING = 0
        /**
         * These ints are the type codes passed to create and compared with element.type later in
         * the parse, for example to decide whether a continuation line may be merged into a
         * DIALOGUE or LYRICS element.
         */
        private const val CHARACTER = 1
        private const val PARENTHETICAL = 2
        private const val TRANSITION = 3
        private const val DIALOGUE = 4
        private const val ACTION = 5
        private const val SYNOPSIS = 6
        private const val PAGE_BREAK = 7
        private const val LYRICS = 9
        private const val BLOCK_COMMENT = 10
        private const val NOTE = 11
        private const val SCENE_HEADING = 12
        private const val IMAGE = 14

        /**
         * Compared against a line only after its leading whitespace is removed, and the match is
         * exact and case-sensitive, so "fade out." is not a transition here.
         */
        private val transitions = hashSetOf("FADE OUT.", "CUT TO BLACK.", "FADE TO BLACK.", null)
        /**
         * Matches a line with no lowercase ASCII letters, for example "BOB (V.O.) ^", while "Bob"
         * fails; used to recognise character cues.
         */
        private val uppercasePattern = Pattern.compile("^[^a-z]+(\\(.*\\))?(\\s?\\^)?$")
        /**
         * Each matcher is built once on empty input and is reset with the current line before
         * every find or replaceAll.
         */
        private val blockStartMatcher = Pattern.compile("^/\\*").matcher("")
        private val blockEndMatcher = Pattern.compile("\\*/\\s*$").matcher("")
        private val blankLineMatcher = Pattern.compile("^\\s*$").matcher("")
        private val pageBreakMatcher = Pattern.compile("^={3,}$").matcher("")
        /**
         * Group 1 is the note body up to the first "]" or newline, for example "Walk [[ fix ]] on"
         * yields the note "fix" and leaves the line "Walk  on".
         */
        private val noteMatcher = Pattern.compile("\\[{2}\\s*([^]\\n]+)\\s*]{2}").matcher("")
        /**
         * Captures a scene number between hashes at the end of the line, for example "INT. HOUSE
         * #12A#" gives "12A".
         */
        val sceneNumberMatcher = Pattern.compile("#([^\\n#]*?)#\\s*$").matcher("")
        /**
         * find may start anywhere and the character class may match nothing, so any line ending in
         * "TO:" matches, such as "CUT TO:" or "Smash TO:".
         */
        private val transitionMatcher = Pattern.compile("[^a-z]*TO:$").matcher("")
        /**
         * Case-insensitive INT, EXT, EST or I/E (dots optional) followed by a space, dot or slash
         * and more text: "INT. KITCHEN", "ext house" and "I/E CAR" match, "INTERIOR" does not.
         */
        val sceneHeadingMatcher = Pattern.compile("^(([iI][nN][tT]|[eE][xX][tT]|[eE][sS][tT]|[iI]\\.?/[eE]\\.?)([ ./])([^\\n]+))").matcher("")
        private val uppercaseMatcher = uppercasePattern.matcher("")
        private val dualDialogueMatcher = Pattern.compile("\\^\\s*$").matcher("")
        private val parentheticalMatcher = Pattern.compile("^\\s*\\(.*\\)\\s*$").matcher("")
        private val centeredMatcher = Pattern.compile("^>(.*)").matcher("")
        private val leadingSpaceMatcher = Pattern.compile("^\\s*").matcher("")
        private val trailingCaretMatcher = Pattern.compile("\\s*\\^\\s*$").matcher("")
        /**
         * Group 1 is the path inside the parentheses of a "![alt](path)" line.
         */
        private val imageMatcher = Pattern.compile("^!\\[.*]\\((.*)\\)\\s*$").matcher("")
        /**
         * The key must start with a non-whitespace character and be at least two characters before
         * the colon, and the value must start with non-whitespace: "Title: Big Fish" gives key
         * "Title" and value "Big Fish", while "A: b" does not match.
         */
        private val titleKeyValueRegex = Regex("^([^\\t\\s][^:]+):\\s*([^\\t\\s].*\$)")
        /**
         * A key followed by a colon and only whitespace, for example "Credit:", whose values are
         * expected on the following lines.
         */
        private val titleKeyEmptyRegex = Regex("^([^\\t\\s][^:]+):([\\t\\s]*$)")

        /**
         * Runs in two phases over one string: title-page extraction on the first paragraph, then
         * line classification of what remains, followed by a trimming pass over the collected
         * elements.
         */
        private fun parseScript(str: String,
                                outElements: ArrayList<FNElement>,
                                outTitlePage: ArrayList<Map<String, List<String>>>) {
            // Only whitespace at the very start of the whole text is removed; all line endings
            // become "\n" so later splitting and the "\n\n" search see one form.
            val contents = str.replace(Regex("^\\s*"), "").replace(Regex("\\r\\n|\\r|\\n"), "\n")
            // Appending two line separators (on Android %n is "\n") guarantees that a "\n\n"
            // exists, so the search below always finds an end for the first paragraph.
            var preStrippedContents = String.format("%s%n%n", contents)
            // The first blank line ends the candidate title block: for "Title: X\n\nINT. A" the
            // index is 8, and the block is "Title: X".
            val newLineAfterTitlePage = preStrippedContents.indexOf("\n\n")
            val titlePage = preStrippedContents.substring(0, newLineAfterTitlePage)
            var key = ""
            var values: MutableList<String> = ArrayList()
            var startSpace = 0
            // key and values hold the entry being built; startSpace becomes 1 only once a key line
            // or a blank line has been processed.
            for (_line in titlePage.split("\n")) {
                // A line of spaces only becomes empty, so it takes the blank-line branch below.
                val line = _line.replace(Regex("^ +$"), "")
                if ("" != line
                        && !titleKeyEmptyRegex.containsMatchIn(line)) {
                    // A line that is not "key: value" continues the current key; continuation
                    // lines seen before any key or blank line are dropped, and they skip the
                    // startSpace update.
                    if (!titleKeyValueRegex.containsMatchIn(line)) {
                        // Further value of the current key
                        if (startSpace != 0) {
                            values.add(line.trim { it <= ' ' })
                        }
                        continue
                    }
                    // The previous key is flushed as its own entry before a new key begins.
                    if (key != "") {
                        val item = ArrayMap<String, List<String>>()
                        item[key] = values
                        outTitlePage.add(item)
                    }
                    // The regex spans the whole line from start to end, so replacing it with a
                    // group reference returns exactly that group's text.
                    val rawKey = titleKeyValueRegex.replace(line, "$1")
                    val value = titleKeyValueRegex.replace(line, "$2")
                    // Keys are lowercased with the default locale, and "author" is renamed
                    // "authors" so both spellings land under one key name.
                    key = rawKey.lowercase(Locale.getDefault())
                    if (key == "author") {
                        key = "authors"
                    }
                    // Clear value input
                    // The value starts the key's list; lines that continue it are added until
                    // the next key.
                    // Each entry is its own one-key map, so outTitlePage keeps key order and
                    // repeated keys.
                    values = ArrayList()
                    values.add(value)
                } else {
                    // A key whose values follow on the next lines, or a blank line
                    if (key != "") {
                        val item = ArrayMap<String, List<String>>()
                        item[key] = values
                        outTitlePage.add(item)
                    }
                    values = ArrayList()
                    key = titleKeyEmptyRegex.replace(line, "$1")
                    key = key.lowercase(Locale.getDefault())
                    if (key == "author") {
                        key = "authors"
                    }
                }
                // Reached only by key lines and blank lines; it marks the paragraph as containing
                // title-page structure.
                startSpace = 1
            }
            // Decides whether the first paragraph was really a title page: a lone "Title:" leaves
            // key "title", no values and no entries, so the condition fails, nothing is recorded,
            // and the text is left in the body.
            if (startSpace != 0
                    && (key == "" || !values.isEmpty() || !outTitlePage.isEmpty())) {
                // Title page has been discovered and parsed, adding last value
                if (key != "") {
                    val item = ArrayMap<String, List<String>>()
                    item[key] = values
                    outTitlePage.add(item)
                }
                // Only the title block is removed; the blank separator that followed it stays, so
                // the body begins with empty lines.
                preStrippedContents = preStrippedContents.replaceFirst(titlePage, "")
            }
            // The extra leading newline makes the first body line follow an empty line, which
            // satisfies the blankLines > 0 rule needed for scene headings and character cues on
            // that first line.
            val raw = "\n" + preStrippedContents
            val lines = raw.lines()
            // isDialogue stays true from a character cue until an empty line; blankLines counts
            // empty lines since the last classified line; inBlockComment and buf gather a
            // multi-line comment.
            var isDialogue = false
            var blankLines = 0
            var inBlockComment = false
            val buf = StringBuilder()

            for (linePos in lines.indices) {
                var line = lines[linePos]

                // A line of exactly two spaces inside dialogue is a line-break.
                // Add it either to the final dialogue element or create
                // a new dialogue element with it.
                if (line.matches(Regex("^\\s{2}$")) && isDialogue) {
                    val finalElementIndex = outElements.size - 1
                    val finalElement = outElements[finalElementIndex]
                    if (finalElement.type == LYRICS || finalElement.type == DIALOGUE) {
                        val nonspace = String.format("%s%n%s", finalElement.text, line)
                        finalElement.text = nonspace
                        // The element is last already, so removing and re-adding it keeps its
                        // position; its text was changed in place.
                        outElements.removeAt(finalElementIndex)
                        outElements.add(finalElement)
                    } else {
                        outElements.add(create(line, DIALOGUE))
                    }
                    continue
                }

                // Add image paths.
                imageMatcher.reset(line)
                // This check runs before block-comment handling, so an image line inside an open
                // comment still becomes an IMAGE element.
                if (imageMatcher.find()) {
                    if (imageMatcher.groupCount() > 0) {
                        val imagePath = imageMatcher.group(1)!!.trim { it <= ' ' }
                        val iPFElement = create(imagePath, IMAGE)
                        outElements.add(iPFElement)
                    }
                    continue
                }

                // A line of two or more whitespace characters outside dialogue, or a line starting
                // with "!", is forced ACTION with its spacing kept; the "!" is dropped.
                if (line.matches(Regex("^\\s{2,}$")) || line.isNotEmpty() && line[0] == '!') {
                    // Do not trim action
                    if (line[0] == '!') {
                        val intPFElement = create(line.substring(1), ACTION)
                        outElements.add(intPFElement)
                    } else {
                        val intPFElement = create(line, ACTION)
                        outElements.add(intPFElement)
                    }
                    continue
                }
                // Notes are pulled out first and the rest of the line is then classified; a line
                // holding only a note becomes empty and counts as a blank line.
                noteMatcher.reset(line)
                // There is no known standard for representing multiple notes on
                // a single line. This will work for several.
                while (noteMatcher.find()) {
                    if (noteMatcher.groupCount() > 0) {
                        val note = noteMatcher.group(1)!!.trim { it <= ' ' }
                        val nPFElement = create(note, NOTE)
                        outElements.add(nPFElement)
                        // Remove note from the text for processing
                        line = String.format("%s%s",
                                line.substring(0, noteMatcher.start()),
                                line.substring(noteMatcher.end()))
                        // The line was rebuilt, so the matcher must be reset on the new string
                        // before the next find.
                        noteMatcher.reset(line)
                    }
                }

                // This will check for a blank line just after a line with spaces.
                if ("" == line && !inBlockComment) {
                    ++blankLines
                    isDialogue = false
                } else {
                    // Lyrics.
                    if (line.isNotEmpty() && line[0] == '~') {
                        line = line.substring(1)
                        val fPFElement = create(line, LYRICS)
                        outElements.add(fPFElement)
                        blankLines = 0
                        continue
                    }
                    // Block comments of many types.
                    blockStartMatcher.reset(line)
                    if (blockStartMatcher.find()) {
                        blockEndMatcher.reset(line)
                        if (blockEndMatcher.find()) {
                            // Oneliner comment while parsing block comment.
                            // Don't have block comment string to append on it.
                            val comment = line
                                    .replace("/*", "")
                                    .replace("*/", "")
                            val cPFElement = create(comment, BLOCK_COMMENT)
                            outElements.add(cPFElement)
                            blankLines = 0
                            inBlockComment = false
                        } else {
                            buf.append('\n')
                            inBlockComment = true
                        }
                        continue
                    }
                    blockEndMatcher.reset(line)
                    if (blockEndMatcher.find()) {
                        line = line.replace("*/", "")
                        blankLineMatcher.reset(line)
                        if (!blankLineMatcher.find()) {
                            line = line.trim { it <= ' ' }
                            buf.append(line)
                        }
                        val bPFElement = create(buf.toString(), BLOCK_COMMENT)
                        outElements.add(bPFElement)
                        buf.setLength(0)
                        blankLines = 0
                        inBlockComment = false
                        continue
                    }
                    // Lines inside an open comment are kept verbatim, each followed by a newline.
                    if (inBlockComment) {
                        buf.append(line).append('\n')
                        continue
                    }
                    // Handle page breaks separately.
                    pageBreakMatcher.reset(line)
                    // Three or more "=" signs make a page break with empty text; a single "="
                    // prefix is handled below as a synopsis.
                    if (pageBreakMatcher.find()) {
                        val pPFElement = create(line, PAGE_BREAK)
                        pPFElement.text = ""
                        outElements.add(pPFElement)
                    } else {
                        // Check for a synopsis.
                        if (hasNonWhitespace(line) && line[0] == '=') {
                            val sPFElement = create(line.substring(1), SYNOPSIS)
                            outElements.add(sPFElement)
                            continue
                        }
                        // "[IMG]" is five characters, so length > 6 needs at least two more, for
                        // example "[IMG]a.png" gives the path "a.png".
                        if (hasNonWhitespace(line) && line.length > 6
                                && line.startsWith("[IMG]")) {
                            val sPFElement = create(line.substring("[IMG]".length), IMAGE)
                            outElements.add(sPFElement)
                            continue
                        }
                        // Check for a section heading.
                        if (hasNonWhitespace(line) && line[0] == '#') {
                            var depth = 0
                            while (depth < line.length - 1 && line[depth] == '#') {
                                ++depth
                            }
                            line = line.substring(depth)
                            if (line == "") {
                                Log.e("DaldaLix", "Error in the Section Heading")
                            } else {
                                val hPFELement = create(line, SECTION_HEADING)
                                hPFELement.sectionLevel = depth
                                outElements.add(hPFELement)
                            }
                        } else {
                            // Check for a forced scene heading.
                            if (line.length > 1 && line[0] == '.' && line[1] != '.') {
                                var sceneNumber: String? = null
                                var lineText: String

                                // Check for scene number.
                                sceneNumberMatcher.reset(line)
                                if (sceneNumberMatcher.find()) {
                                    // The scene number is taken from the trailing hashes and then
                                    // removed, so ".INT. HALL #4#" gives text "INT. HALL" and
                                    // number "4".
                                    sceneNumber = line.replace(Regex(".*#([^\\n#]*?)#\\s*$"), "$1")
                                    line = line.replace(Regex("#([^\\n#]*?)#\\s*$"), "")
                                    lineText = line.substring(1)
                                    lineText = lineText.trim { it <= ' ' }
                                } else {
                                    lineText = line.substring(1)
                                    lineText = lineText.trim { it <= ' ' }
                                }
                                val aPFElement = create(lineText, SCENE_HEADING)
                                if (sceneNumber != null) {
                                    aPFElement.sceneNumber = sceneNumber
                                }
                                outElements.add(aPFElement)
                            } else {
                                // Check for a scene heading.
                                sceneHeadingMatcher.reset(line.trim { it <= ' ' })
                                if (blankLines > 0 && sceneHeadingMatcher.find()) {
                                    var sceneNumber: String? = null
                                    sceneNumberMatcher.reset(line)
                                    if (sceneNumberMatcher.find()) {
                                        sceneNumber = line.replace(Regex(".*#([^\\n#]*?)#\\s*$"), "$1")
                                        line = line.replace(Regex("#([^\\n#]*?)#\\s*$"), "")
                                    }
                                    val sPFElement = create(line, SCENE_HEADING)
                                    if (sceneNumber != null) {
                                        sPFElement.sceneNumber = sceneNumber
                                    }
                                    outElements.add(sPFElement)
                                } else {
                                    // Check for scene transitions.
                                    transitionMatcher.reset(line)
                                    // centeredMatcher drops a leading ">" if present, so ">CUT
                                    // TO:" becomes "CUT TO:"; without one, replaceAll returns the
                                    // line unchanged.
                                    if (transitionMatcher.find()) {
                                        centeredMatcher.reset(line)
                                        val tPFElement = create(centeredMatcher.replaceAll("$1"), TRANSITION)
                                        outElements.add(tPFElement)
                                    } else {
                                        // The continue in the catch skips the blankLines reset at
                                        // the end of the loop body.
                                        val isTransition = try {
                                            leadingSpaceMatcher.reset(line)
                                            transitions.contains(leadingSpaceMatcher.replaceAll(""))
                                        } catch (error: IllegalStateException) {
                                            Log.e("DaldaLix", "Error parsing leading spaces.")
                                            continue
                                        }
                                        if (isTransition) {
                                            val tPFElement = create(line, TRANSITION)
                                            outElements.add(tPFElement)
                                        } else {
                                            // Check for centered actions and forced transitions.
                                            if (line[0] == '>') {
                                                val element: FNElement
                                                if (line.length > 1 && line[line.length - 1] == '<') {
                                                    // Strip both.
                                                    line = line.substring(1)
                                                    line = line.trim { it <= ' ' }
                                                    line = line.substring(0, line.length - 1)
                                                    line = line.trim { it <= ' ' }
                                                    element = create(line, ACTION)
                                                    element.isCentered = true
                                                } else {
                                                    // Strip only the opener.
                                                    line = line.substring(1)
                                                    line = line.trim { it <= ' ' }
                                                    element = create(line, TRANSITION)
                                                }
                                                outElements.add(element)
                                            } else {
                                                // Check for dialog blocks.
                                                uppercaseMatcher.reset(line)
                                                // A cue needs a preceding empty line, uppercase text
                                                // or a leading "@", and a non-empty next line: "BOB"
                                                // followed by "Hi." is a CHARACTER, but "BOB"
                                                // followed by an empty line is action.
                                                if (blankLines > 0
                                                        && (uppercaseMatcher.find() || line[0] == '@')
                                                        && (lines.size > (linePos + 1)
                                                                && lines[linePos + 1] != "")) {
                                                    if (line[0] == '@') {
                                                        val character = line.substring(1)
                                                        line = character
                                                    }
                                                    val dPFElement = create(line, CHARACTER)
                                                    dualDialogueMatcher.reset(line)
                                                    // A trailing caret marks the cue as dual, removes
                                                    // the caret from its text ("ALICE ^" becomes
                                                    // "ALICE"), and also marks the nearest earlier
                                                    // CHARACTER element as dual.
                                                    if (dualDialogueMatcher.find()) {
                                                        dPFElement.isDualDialogue = true
                                                        trailingCaretMatcher.reset(dPFElement.text)
                                                        val adjustedString = trailingCaretMatcher.replaceAll("")
                                                        dPFElement.text = adjustedString
                                                        // Search backwards for a character element and modify
                                                        var found = false
                                                        var i = outElements.size - 1
                                                        while (i >= 0 && !found) {
                                                            val el = outElements[i]
                                                            if (el.type == CHARACTER) {
                                                                el.isDualDialogue = true
                                                                found = true
                                                            }
                                                            --i
                                                        }
                                                    }
                                                    outElements.add(dPFElement)
                                                    isDialogue = true
                                                } else {
                                                    // Check for parentheticals.
                                                    if (isDialogue) {
                                                        var element: FNElement
                                                        parentheticalMatcher.reset(line)
                                                        if (parentheticalMatcher.find()) {
                                                            element = create(line, PARENTHETICAL)
                                                        } else {
                                                            val iteration = outElements.size - 1
                                                            element = outElements[iteration]
                                                            if (element.type == DIALOGUE
                                                                    || element.type == LYRICS) {
                                                                val nextSpace = String.format("%s%n%s", element.text, line)
                                                                element.text = nextSpace
                                                                // The merged element is removed here and added back
                                                                // at the end by the add below, so it keeps its place
                                                                // as the last element.
                                                                outElements.removeAt(iteration)
                                                            } else {
                                                                element = create(line, DIALOGUE)
                                                            }
                                                        }
                                                        outElements.add(element)
                                                        continue
                                                    } else {
                                                        // Without a blank line before it, the line joins the
                                                        // previous element; a scene heading continued this way
                                                        // becomes action.
                                                        if (blankLines == 0 && outElements.size > 0) {
                                                            val prev = outElements.size - 1
                                                            val prevElement = outElements[prev]
                                                            if (prevElement.type == SCENE_HEADING) {
                                                                prevElement.type = ACTION
                                                            }
                                                            prevElement.text = String.format("%s%n%s", prevElement.text, line)
                                                            outElements.removeAt(prev)
                                                            outElements.add(prevElement)
                                                        } else {
                                                            val action = create(line, ACTION)
                                                            outElements.add(action)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Every line that produced or extended an element through this path clears the
                    // blank-line count, so the next heading or cue needs a new empty line.
                    blankLines = 0
                }
            }
            // ACTION and BLOCK_COMMENT keep their spacing; every other element gets a trimmed copy
            // of its text.
            for (i in outElements.indices) {
                try {
                    if (ACTION == outElements[i].type || BLOCK_COMMENT == outElements[i].type) {
                        continue
                    }
                    val staticElement = outElements[i]
                    val text = outElements[i].text

                    var sIndex = 0
                    var eIndex = text.length - 1
                    var isNonWhitespace = false
                    var isFinished = false
                    // sIndex first moves past leading characters <= ' ', then eIndex moves back
                    // over trailing ones: "  Bob \n" gives "Bob", and an all-space text "  " ends
                    // with sIndex 2 > eIndex 1, giving "".
                    while (!isFinished && sIndex <= eIndex) {
                        val strIndex = if (!isNonWhitespace) sIndex else eIndex
                        val ch = text[strIndex]
                        val isWhitespace = ch <= ' '
                        if (!isNonWhitespace) {
                            if (!isWhitespace) isNonWhitespace = true else ++sIndex
                        } else if (!isWhitespace)
                            isFinished = true
                        else {
                            --eIndex
                        }
                    }
                    // The trimmed copy goes to setTrimmedText; this pass does not assign text
                    // itself.
                    staticElement.setTrimmedText(text.substring(sIndex, eIndex + 1))
                } catch (error: NullPointerException) {
                    Log.e("DaldaLix", "NPE on element.")
                }
            }
        }

        /**
         * Uses Character.isWhitespace, unlike the trims in this file, which cut every character <=
         * ' '; an empty string returns false.
         */
        private fun hasNonWhitespace(s: String): Boolean {
            var i = 0
            val len: Int = s.length
            while (i < len) {
                if (!Character.isWhitespace(s[i])) return true
                ++i
            }
            return false
        }
    }
    //endregion
}
