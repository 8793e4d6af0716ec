/*
 * Splits a script's element list into pages by measuring each element's wrapped text height with a
 * shared Courier paint and adding heights until a page's limit is passed. Constructing FNPaginator
 * sets the companion's page limit and paint, which measureHeight and paginateForSize then read, so
 * an instance must exist before any measuring. paginateForSize walks the elements once and gathers
 * a cue with its continuation elements into a buffer. It then commits the buffer to the current
 * page, starts a new page, or splits the group with (MORE) and (CONT'D) markers. lineWidth and the
 * two sentence matchers keep shared state between calls.
 */
package com.daldalix.daldalix

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Parcelable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.annotation.WorkerThread
import com.daldalix.daldalix.DaldaLix.Companion.containsInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield
import kotlinx.parcelize.Parcelize
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds the script being laid out and the page list that paginateForSize fills in place, one inner
 * list of elements per page. Parcelize writes only the two constructor properties, so the
 * companion's page limit, paint and dialogue flag are not carried in a parcel; they change only
 * when another instance is constructed.
 */
@Parcelize
@WorkerThread
class FNPaginator(val theScript: Script, val pages: ArrayList<ArrayList<FNElement>>) : Parcelable {

    init {
        val courier = Typeface.createFromAsset(theScript.activity.baseContext.assets, "fonts/CourierPrime-Regular.otf")

        // The limit lives in the companion, so all instances share it and the most recently
        // constructed paginator sets the limit for any pagination run afterwards. Any paperSize
        // other than 2 gets 648.
        pageHeight = when(theScript.paperSize){
            1 -> 648
            2 -> 698
            else -> 648
        }

        // measureHeight measures with these settings: 12 point, left-aligned Courier without
        // anti-aliasing. Its heights only reflect them once this init block has run.
        myTextPaint.style = Paint.Style.FILL
        myTextPaint.typeface = courier
        myTextPaint.textAlign = Paint.Align.LEFT
        myTextPaint.textSize = 12f
        myTextPaint.isAntiAlias = false
    }

    override fun describeContents(): Int{
        return 0
    }

    companion object {

        /**
         * Gives the number of 12 point gap rows placed above an element: one for types 1, 5, 13
         * and 14, two for type 12 and none otherwise, so a type 12 element gets 24 points of
         * spacing. The continuation types 2, 4 and 9 get none, which is why paginateForSize adds
         * their heights with no gap.
         */
        fun indentFactor(el: FNElement): Int{
            return when (el.type) {
                1, 5 -> 1
                12 -> 2
                13, 14 -> 1
                else -> 0
            }
        }

        // usable height of a page in points, set from the script mode
        var pageHeight: Int = 0

        /**
         * This changes the shared inDialogue flag, so the result depends on the order of calls,
         * lookahead measurements included. Type 1 with isDualDialogue sets the flag and returns 144.
         * Types 2, 4 and 9 get 180 while the flag is set. Type 2 otherwise gets 252. Types 4 and 9
         * otherwise fall through to 270. Type 3 gets 108 and every other type gets 432. All of
         * these except the flagged 2, 4 and 9 clear the flag.
         */
        fun lineWidth(el: FNElement): Int{
            when(el.type){
                1 -> {
                    if (el.isDualDialogue) {
                        inDialogue = true
                        return 144f.roundToInt()
                    }
                }
                2 -> {
                    if(inDialogue)
                        return 180.0.roundToInt()
                    return 252.0.roundToInt()
                }
                3 -> {
                    inDialogue = false
                    return 108.0.roundToInt()
                }
                4, 9 -> {
                    if(inDialogue)
                        return 180.0.roundToInt()
                }
                else -> {
                    inDialogue = false
                    return 432.0.roundToInt()
                }
            }

            // Reached by type 1 without isDualDialogue as well as by types 4 and 9 outside dual
            // dialogue, so an ordinary cue is measured at 270 and also clears the flag.
            inDialogue = false
            return 270.0.roundToInt()
        }

        /**
         * Set only by lineWidth. paginateForSize also calls lineWidth for lookahead and for CONT'D
         * cues, so the width a later element gets can depend on which element was measured just
         * before it.
         */
        var inDialogue = false

        /**
         * This matches text up to a run of . ? or !, an optional closing quote and trailing * or
         * _, then whitespace or the end. A period right after one of the listed abbreviations does
         * not end a sentence, and a sentence may run over several lines. The Matcher is shared and
         * keeps state, so every use resets it first.
         */
        val sentenceMatcher: Matcher = Pattern.compile("(.+?(?<!Dr|Mr|Mrs|Ms|Capt|Sgt|Sen|Messrs|Mmes|Cpl|Gov|St|Rev|Sr|Jr|Prof|etc)[.?!]+[\"˝]?[*_]*(?:$|\\s+))", Pattern.DOTALL).matcher("")

        /**
         * The greedy repeated group consumes every sentence it can, so group 2 holds whatever
         * trails after the last sentence end: for "Go. Stop! and then" group 2 is "and then", and
         * for text ending in a sentence end it is empty. paginateForSize appends group 2 to the
         * sentence list so trailing text is kept. Like sentenceMatcher, it is shared and reset
         * before each use.
         */
        val sentenceRemainderMatcher: Matcher = Pattern.compile("(.+?(?<!Dr|Mr|Mrs|Ms|Capt|Sgt|Sen|Messrs|Mmes|Cpl|Gov|St|Rev|Sr|Jr|Prof|etc)[.?!]+[\"˝]?[*_]*(?:$|\\s+))+(.*$)", Pattern.DOTALL).matcher("")

        /**
         * One paint is shared by every measurement; FNPaginator's init block configures it, not
         * this line.
         */
        private val myTextPaint = TextPaint(Paint.LINEAR_TEXT_FLAG)

        /**
         * Lays the text out at the given width with no extra line spacing and no font padding,
         * then returns the layout's total height. The result therefore grows by one line height
         * for each wrapped or explicit line. Both branches use the same settings: the builder from
         * API 23 on and the older constructor before that.
         */
        fun measureHeight(theString: String, width: Int): Int{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return StaticLayout.Builder.obtain(
                            theString,
                            0, theString.length,
                            myTextPaint,
                            width)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(false)
                        .build().height
            }
            else {
                return StaticLayout(theString,
                        myTextPaint, width,
                        Layout.Alignment.ALIGN_NORMAL,
                        1.0f, 0.0f, false).height
            }
        }
        /**
         * An element of one of these types directly after a cue is pulled into the cue's group;
         * the first element of any other type ends the group.
         */
        val continuationTypes = intArrayOf(9, 4, 2)
        /**
         * Elements of these types are skipped: they are never placed on a page and take no height.
         */
        val ignoredTypes = intArrayOf(10, 11, 6)

        /**
         * Appends to paginator.pages without clearing it, so a second call on the same paginator
         * appends a second set of pages. The local pageHeight is the current group's height, while
         * FNPaginator.pageHeight is the limit. A group overflows when its height plus
         * keptHeightFromSplitElement exceeds that limit.
         */
        suspend fun paginateForSize(paginator: FNPaginator){
            coroutineScope {
                // loops over the script elements and splits them into pages,
                // keeping character cues together with their dialogue

                // elements that must stay together until it is known whether they fit on the current page
                val pageElementsBuffer = arrayListOf<FNElement>()

                val elements = paginator.theScript.elements
                val count = elements.size

                var currentPage = arrayListOf<FNElement>()

                // PAGEBREAK and MORE are single objects added to every page that needs them. The
                // commit loop finds inserted breaks by identity, so a type 7 element from the
                // script itself is never taken for one.
                val PAGEBREAK = FNElement(0)  // to force a page break on glue split
                PAGEBREAK.type = 7
                PAGEBREAK.text = ""

                val MORE = FNElement(0)
                MORE.type = 8
                MORE.text = "(MORE)"

                val groupPerSentenceLines = arrayListOf<String>()

                // -1 means no dual dialogue pair is open; otherwise it holds the height of the
                // pair's first group.
                var savedDialogueHeight = -1
                var elementsPerPage = 0
                // height of the element group currently being laid out
                var pageHeight = 0
                // height already used on the current page
                var keptHeightFromSplitElement = 0
                lateinit var element: FNElement

                var e_i = 0
                while(e_i < count) {

                    // give other coroutines a chance to run
                    if(e_i%10 == 0){
                        // yield also lets a cancelled job stop here with a CancellationException.
                        // Indices consumed inside a dialogue group never reach this check, so the
                        // gap between yields can exceed ten elements.
                        yield()
                    }

                    element = elements[e_i]

                    if (containsInt(ignoredTypes, element.type)) {
                        e_i++
                        continue
                    }

                    // A break written in the script flushes any buffered group, ends the page with
                    // the break element and starts an empty page.
                    if(7 == element.type) {
                        if(pageElementsBuffer.isNotEmpty()) {
                            currentPage.addAll(pageElementsBuffer)
                            pageElementsBuffer.clear()
                        }
                        currentPage.add(element)
                        paginator.pages.add(currentPage)
                        currentPage = arrayListOf()
                        e_i++
                        keptHeightFromSplitElement = elementsPerPage
                        // elementsPerPage starts at 0 and is only assigned from
                        // keptHeightFromSplitElement right after that was assigned from it. Both
                        // therefore stay 0, and the new page starts with no used height.
                        elementsPerPage = keptHeightFromSplitElement
                        continue
                    }

                    val gapRows = indentFactor(element)
                    // Spacing above the element is 12 times its gap rows, for example 24 for type
                    // 12.
                    val lineHeight = 12f.roundToInt() * gapRows

                    var nextHeight: Int

                    if(14 == element.type){
                        // The second value from parseImageSize is taken as the height, and values
                        // below 1 or above 792 count as 12. Traced: 100 becomes 111, rounds down
                        // to 108, and being above 48 loses 36 to give 72. 30 becomes 41 and then
                        // 36. 0 becomes 12, then 23, then 12.
                        var blockHeight = FNHTMLScript.parseImageSize(element.text)[1]
                        if(blockHeight < 1 || blockHeight > 792) {
                            blockHeight = 12
                        }
                        blockHeight += 11
                        // round up to whole 12pt rows
                        nextHeight = blockHeight / 12 * 12
                        if (nextHeight > 48) {
                            nextHeight -= 36
                        }
                    } else if (!containsInt(ignoredTypes, element.type) && element.type != 0) {
                        // Type 0 elements reach the else branch and take no height. lineWidth
                        // supplies the width here and also updates the dual dialogue flag.
                        nextHeight = measureHeight(element.text, lineWidth(element))
                    } else {
                        nextHeight = 0
                    }

                    // A negative height drops the element without placing it.
                    if (nextHeight < 0){
                        e_i++
                        continue
                    }

                    pageHeight += nextHeight
                    // The gap above an element counts only when the current page already holds
                    // something, so the first element on a fresh page starts with no spacing.
                    if(currentPage.isNotEmpty()) {
                        pageHeight += lineHeight
                    }

                    // glue this element to the one following it
                    if ( 12 == element.type && (e_i + 1) < count &&
                            !containsInt(ignoredTypes, elements[e_i + 1].type)) {
                        // The next element is measured here only to decide whether the pair fits,
                        // and it is measured again in its own iteration. The break goes ahead of
                        // the type 12 element, so both move to the next page, but only when the
                        // follower is at least 12 points tall. Example with a 648 limit: 600 used,
                        // plus 36 for this element with its gap and 24 for the next, gives 660, so
                        // the break is buffered.
                        val peekElement = elements[e_i + 1]
                        var peekHeight = 0
                        if(!containsInt(ignoredTypes, peekElement.type) && peekElement.type != 0)
                            peekHeight = measureHeight(peekElement.text, lineWidth(peekElement))
                        if ((pageHeight + keptHeightFromSplitElement + peekHeight) >= FNPaginator.pageHeight && peekHeight >= 12) {
                            pageElementsBuffer.add(PAGEBREAK)
                        }
                        pageElementsBuffer.add(element)
                        // pageHeight is not reset and nothing is committed. The next iteration
                        // adds its own height to this one, and both are committed together.
                        e_i++
                        continue
                    }

                    // A cue at the last index skips this and is buffered alone.
                    if (1 == element.type && e_i + 1 < count) {
                        // collect the character cue together with its dialogue and parentheticals
                        var peekElement = element
                        var i = e_i + 1
                        var reachedEnd = false

                        // Each pass buffers the current element, then fetches the next one and
                        // adds its height if it is a continuation type. The loop ends at the first
                        // non-continuation element, which is not buffered, or at the end of the
                        // list.
                        do {
                            if (!containsInt(ignoredTypes, peekElement.type))
                                pageElementsBuffer.add(peekElement)
                            if (i < count) {
                                peekElement = elements[i]
                                i++
                                if (containsInt(continuationTypes, peekElement.type)) {
                                    pageHeight += measureHeight(peekElement.text, lineWidth(peekElement))
                                }
                            } else {
                                reachedEnd = true
                            }
                        } while (!reachedEnd && containsInt(continuationTypes, peekElement.type))
                        // Leaves e_i on the last element taken into the group, so the increment at
                        // the end of the iteration moves past it. For a cue, a type 2 and a type 5
                        // at indices 0 to 2, i ends at 3 and e_i becomes 1. When the list ends
                        // after the type 2, i ends at 2 and e_i again becomes 1.
                        e_i = i - (if (reachedEnd) 1 else 2)

                        // The two cues of a pair share vertical space. The first saves its group
                        // height, and the second counts only what it adds beyond the first. With
                        // groups of 100 and 130 the second adds 30; with 100 and 80 it adds 0.
                        // Either way the pair takes the taller height.
                        if (element.isDualDialogue) {
                            if (-1 == savedDialogueHeight) {
                                savedDialogueHeight = pageHeight
                            }
                            else {
                                pageHeight =
                                    if (pageHeight > savedDialogueHeight)
                                        abs(pageHeight - savedDialogueHeight)
                                    else
                                        0
                                savedDialogueHeight = -1
                            }
                        }
                    } else {
                        pageElementsBuffer.add(element)
                    }

                    val totalHeight = pageHeight + keptHeightFromSplitElement
                    if (totalHeight > FNPaginator.pageHeight) {
                        val dialogue = element.isDualDialogue
                        // A dual element with no saved height is the second cue of a pair, because
                        // the second cue resets savedDialogueHeight to -1. The break goes after
                        // its group, so the pair stays on this page, which then closes with
                        // nothing kept.
                        if (dialogue && savedDialogueHeight < 0) {
                            pageElementsBuffer.add(PAGEBREAK)
                        } else if (dialogue) {
                            // The first cue of a pair starts a new page. Its kept height leaves
                            // out the gap, since the first element on a fresh page gets no
                            // spacing.
                            paginator.pages.add(currentPage)
                            currentPage = arrayListOf()
                            keptHeightFromSplitElement = pageHeight - lineHeight
                        } else if (pageElementsBuffer.isNotEmpty() && pageElementsBuffer[0].type == 1 && totalHeight - FNPaginator.pageHeight >= 0) {
                            // split the dialogue block: find how many of its elements still fit
                            val size = pageElementsBuffer.size
                            var splitIndex = -1
                            var fitHeight = 0
                            // Adds buffered elements with their gaps until the running height plus
                            // a 12 point line no longer fits, or the last element is reached.
                            // splitIndex ends on the element that crossed the limit. With a 648
                            // limit and 560 kept: a 12 point cue plus its 12 gap gives 24, and a
                            // 60 point type 2 brings the total to 84. Then 560 plus 84 plus 12 is
                            // 656, so splitIndex stops at 1. It stays -1 when even the first check
                            // fails.
                            while (keptHeightFromSplitElement + fitHeight + 12 < FNPaginator.pageHeight && splitIndex < size - 1) {
                                splitIndex++
                                val fitElement = pageElementsBuffer[splitIndex]
                                val spacing = 12f.roundToInt() * indentFactor(fitElement)
                                fitHeight += measureHeight(fitElement.text, lineWidth(fitElement)) + spacing
                            }

                            if (splitIndex > 0) {
                                val splitElement = pageElementsBuffer[splitIndex]
                                // A crossing element of type 2 is not split: it and everything
                                // after it move to a new page under a CONT'D cue. Only when at
                                // least two elements came before it are they kept with (MORE).
                                // With one, the original cue is left off and the page closes as it
                                // was.
                                if (2 == splitElement.type) {
                                    if (splitIndex > 1) {
                                        for (idx in 0 until splitIndex) {
                                            currentPage.add(pageElementsBuffer[idx])
                                        }
                                        currentPage.add(MORE)
                                    }
                                    paginator.pages.add(currentPage)
                                    currentPage = arrayListOf()

                                    val dialogueCue = FNElement(0)
                                    dialogueCue.type = 1

                                    // Text matching continuedMatcher is removed from the original
                                    // cue's text before CONT'D is appended. The matcher is shared,
                                    // so it is reset first.
                                    val stripTags = FNHTMLScript.continuedMatcher
                                    stripTags.reset(pageElementsBuffer[0].text)

                                    val characterName = stripTags.replaceAll("")
                                    dialogueCue.updateText(characterName.trim { it <= ' ' })
                                    dialogueCue.text = String.format("%s (CONT'D)", dialogueCue.text)

                                    // The new page's used height counts the CONT'D cue and the
                                    // moved elements, with no gaps.
                                    keptHeightFromSplitElement = measureHeight(dialogueCue.text, lineWidth(dialogueCue))

                                    currentPage.add(dialogueCue)

                                    while (splitIndex < size) {
                                        val restElement = pageElementsBuffer[splitIndex]
                                        currentPage.add(pageElementsBuffer[splitIndex])
                                        keptHeightFromSplitElement += measureHeight(restElement.text, lineWidth(restElement))
                                        splitIndex++
                                    }
                                } else {
                                    // usedHeight ends as the sum of heights and gaps of the
                                    // elements before the split one, because each pass folds the
                                    // previous total into spacing.
                                    val room = FNPaginator.pageHeight - keptHeightFromSplitElement
                                    var usedHeight = 0
                                    for (idx in 0 until splitIndex) {
                                        val fitElement = pageElementsBuffer[idx]
                                        val spacing = 12f.roundToInt() * indentFactor(fitElement) + usedHeight
                                        usedHeight = measureHeight(fitElement.text, lineWidth(fitElement)) + spacing
                                    }

                                    // break the text of the element into sentences
                                    sentenceMatcher.reset(splitElement.text)
                                    // The sentence list is reused across splits, so it is cleared
                                    // first. find stops at the last sentence end, and the
                                    // remainder matcher supplies any text after it.
                                    groupPerSentenceLines.clear()
                                    while(sentenceMatcher.find()){
                                        groupPerSentenceLines.add(sentenceMatcher.group())
                                    }
                                    sentenceRemainderMatcher.reset(splitElement.text)
                                    if (sentenceRemainderMatcher.find() &&
                                            (sentenceRemainderMatcher.groupCount() >= 2) &&
                                            (sentenceRemainderMatcher.group(2) != null) &&
                                            ("" != sentenceRemainderMatcher.group(2))) {
                                        val sentenceRemainder = sentenceRemainderMatcher.group(2)!!
                                        groupPerSentenceLines.add(sentenceRemainder)
                                    }
                                    // Text without a sentence end is one sentence.
                                    if (groupPerSentenceLines.isEmpty()) groupPerSentenceLines.add(splitElement.text)
                                    val lineCt = groupPerSentenceLines.size
                                    val sb = StringBuilder()

                                    // take as many sentences as still fit on this page
                                    var fittedHeight = usedHeight
                                    var i = 0
                                    // The last sentence is never tried, so at least one sentence
                                    // always moves to the next page. A sentence is taken only if
                                    // the text so far plus that sentence, measured at the split
                                    // element's width, leaves more than 12 points of room. The
                                    // first sentence that would not fit stops the loop, so the
                                    // kept sentences stay in order.
                                    while (fittedHeight < room && i < (lineCt - 1)) {
                                        val candidate = String.format("%s%s", sb.toString(), groupPerSentenceLines[i])
                                        val candidateHeight = measureHeight(candidate, lineWidth(pageElementsBuffer[splitIndex]))
                                        if (candidateHeight + usedHeight + 12 >= room) {
                                            break
                                        }
                                        sb.append(groupPerSentenceLines[i])
                                        i++
                                        fittedHeight = candidateHeight + usedHeight
                                    }

                                    val this_element = FNElement(0)
                                    this_element.type = splitElement.type
                                    this_element.text = sb.toString()

                                    var continuedHeight: Int
                                    // With some sentences fitted, the first part of the split
                                    // element stays on this page with (MORE), and a CONT'D cue
                                    // opens the next page.
                                    if ("" != sb.toString()) {
                                        for (idx in 0 until splitIndex) {
                                            currentPage.add(pageElementsBuffer[idx])
                                        }
                                        currentPage.add(this_element)
                                        currentPage.add(MORE)

                                        paginator.pages.add(currentPage)
                                        currentPage = arrayListOf()

                                        val dialogueCue = FNElement(0)
                                        dialogueCue.type = 1

                                        val stripTags = FNHTMLScript.continuedMatcher
                                        stripTags.reset(pageElementsBuffer[0].text)

                                        val characterName = stripTags.replaceAll("")
                                        dialogueCue.updateText(characterName.trim { it <= ' ' })
                                        dialogueCue.text = String.format("%s (CONT'D)", dialogueCue.text)

                                        continuedHeight = measureHeight(dialogueCue.text, lineWidth(dialogueCue))

                                        currentPage.add(dialogueCue)
                                    } else if (splitIndex >= 4) {

                                        // With nothing fitted but at least four elements before
                                        // the split one, the page keeps the elements before it and
                                        // gets no (MORE). A type 2 element just before the split
                                        // one moves down with it under a CONT'D cue.
                                        val movedIndex = if (pageElementsBuffer[splitIndex - 1].type == 2) splitIndex - 1 else splitIndex

                                        for (idx in 0 until movedIndex) {
                                            currentPage.add(pageElementsBuffer[idx])
                                        }

                                        paginator.pages.add(currentPage)
                                        currentPage = arrayListOf()

                                        val dialogueCue = FNElement(0)
                                        dialogueCue.type = 1

                                        val stripTags = FNHTMLScript.continuedMatcher
                                        stripTags.reset(pageElementsBuffer[0].text)

                                        val characterName = stripTags.replaceAll("")
                                        dialogueCue.updateText(characterName.trim { it <= ' ' })
                                        dialogueCue.text = String.format("%s (CONT'D)", dialogueCue.text)

                                        continuedHeight =
                                                measureHeight(dialogueCue.text, lineWidth(dialogueCue))

                                        currentPage.add(dialogueCue)
                                        for (idx in movedIndex until splitIndex) {
                                            currentPage.add(pageElementsBuffer[idx])
                                            continuedHeight += measureHeight(pageElementsBuffer[idx].text, lineWidth(pageElementsBuffer[idx]))
                                        }
                                    } else {

                                        // Otherwise the page closes as it was, and the whole group
                                        // before the split element, original cue included, moves
                                        // to the new page.
                                        paginator.pages.add(currentPage)
                                        currentPage = arrayListOf()
                                        continuedHeight = 0
                                        for (idx in 0 until splitIndex) {
                                            currentPage.add(pageElementsBuffer[idx])
                                            continuedHeight += measureHeight(pageElementsBuffer[idx].text, lineWidth(pageElementsBuffer[idx]))
                                        }
                                    }

                                    if(i < 0) {
                                        i = 0
                                    }

                                    // the sentences that did not fit continue on the next page
                                    val remainder = StringBuilder()
                                    // i is where the fitting loop stopped, so the sentences taken
                                    // and the remainder together cover the text once, in order.
                                    while (i < lineCt) {
                                        remainder.append(groupPerSentenceLines[i])
                                        i++
                                    }

                                    val continuedLine = FNElement(0)
                                    // The remainder always becomes a type 4 element, whatever the
                                    // split element's type. Its height is measured with the width
                                    // lineWidth gives type 4 under the current dialogue flag.
                                    continuedLine.type = 4
                                    continuedLine.text = remainder.toString()

                                    keptHeightFromSplitElement = continuedHeight + measureHeight(continuedLine.text, lineWidth(continuedLine))

                                    currentPage.add(continuedLine)
                                    // Elements after the split one follow it onto the new page,
                                    // and their heights complete the kept height without gaps.
                                    var next = splitIndex + 1
                                    if (next < size) {
                                        while (next < size) {
                                            val restElement = pageElementsBuffer[next]
                                            currentPage.add(pageElementsBuffer[next])
                                            keptHeightFromSplitElement += measureHeight(restElement.text, lineWidth(restElement))
                                            next++
                                        }
                                    }
                                }
                                // Every element of the group has been placed, so the buffer is
                                // emptied and the commit loop below adds nothing.
                                pageElementsBuffer.clear()
                            } else {
                                // When at most the cue fits, the whole group moves to a new page
                                // through the commit loop.
                                paginator.pages.add(currentPage)
                                currentPage = arrayListOf()
                                keptHeightFromSplitElement = pageHeight - lineHeight
                            }
                        } else {
                            // Any other overflowing group starts a new page whole.
                            paginator.pages.add(currentPage)
                            currentPage = arrayListOf()
                            keptHeightFromSplitElement = pageHeight - lineHeight
                        }
                    } else {
                        // With no overflow, the group's height is added to what the page already
                        // holds.
                        keptHeightFromSplitElement = totalHeight
                    }

                    // Every group except a glued type 12 is committed here.
                    // An inserted break closes the page; what follows it starts the next one.
                    for (bufferedElement in pageElementsBuffer) {
                        if (bufferedElement !== PAGEBREAK) {
                            currentPage.add(bufferedElement)
                        } else if (currentPage.isNotEmpty()) {
                            currentPage.add(PAGEBREAK)
                            paginator.pages.add(currentPage)
                            currentPage = arrayListOf()
                            // A break at the end of the buffer leaves the new page empty. A break
                            // in the middle means the rest of the group lands on the new page, so
                            // the group's full height is kept.
                            keptHeightFromSplitElement = if (bufferedElement === pageElementsBuffer.last()) 0 else pageHeight
                        }
                    }
                    pageElementsBuffer.clear()
                    e_i += 1
                    // Resetting here, but not after a glued type 12, is what lets a glued pair
                    // share one height.
                    pageHeight = 0
                }
                // Anything still buffered when the loop ends goes on the last page, which is added
                // only if it holds something.
                if(pageElementsBuffer.isNotEmpty()) {
                    currentPage.addAll(pageElementsBuffer)
                }

                if(currentPage.isNotEmpty()) {
                    paginator.pages.add(currentPage)
                }
            }
        }
    }
}
