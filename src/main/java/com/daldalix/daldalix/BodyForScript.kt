/*
 * Turns paginated screenplay elements into one HTML string per page. bodyForScript starts a
 * coroutine for each page index under the given job and waits for all of them, and each coroutine
 * stores its HTML in pages at its own index. Page building holds the lock of FNHTMLScript's
 * companion, so pages are built one at a time even though the coroutines run in parallel. Element
 * text is HTML-encoded before markup formatting is applied.
 */
package com.daldalix.daldalix

import android.os.Process
import android.text.TextUtils
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.yield

/**
 * pages must have at least pageCount slots, because each page coroutine writes pages[p].
 */
suspend fun CoroutineScope.bodyForScript(pageCount: Int, job: CompletableJob, pages: Array<String?>, fnPaginator: FNPaginator) {
    val jobs = (0 until pageCount).map { pageIndex ->
        async(Dispatchers.Default + job) {
            bodyForScriptPage(pages, fnPaginator, pageIndex)
        }
    }
    jobs.awaitAll()
}

suspend fun bodyForScriptPage(pages: Array<String?>, fnPaginator: FNPaginator, p: Int) {
    val paginatedPages = fnPaginator.pages
    // If the paginator has no pages, it is asked to paginate. A page whose list is still empty, or
    // which has no entry at p, gets an empty element list, so only its page-break header is
    // written.
    if (paginatedPages.size == 0) {
        FNPaginator.paginateForSize(fnPaginator)
    }
    val pageElements = if (paginatedPages.size == 0 || p > paginatedPages.size - 1) ArrayList<FNElement>() else paginatedPages[p]

        synchronized(FNHTMLScript.Companion) {

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
        var currentTextHTML = StringBuilder()
        // The header carries the anchor id page<p+1> and leaves the visible number blank on the
        // first page. For example, p = 0 gives id page1 with no number, and p = 2 gives page3 with
        // "3.".
        currentTextHTML.append("<p class='page-break' id='page${p + 1}'><span class='page-number'>${if(p > 0) String.format(Locale.getDefault(), "%d.", p+1) else ""}</span></p>\n")

        val pageElementSize = pageElements.size
        var dualDialogueState = 0
        for (index in 0 until pageElementSize) {
            val thisElement = pageElements[index]
            if (DaldaLix.containsInt(FNHTMLScript.skipTypes, thisElement.type)) {
                continue
            }
            if (thisElement.type == 14) {
                // The element text holds space-separated tokens: path, width, height and an
                // optional fourth token "c" in any case that centers the image, as in "pic.png 200
                // 100 c". isCentered is written back onto the element.
                val imageSize = FNHTMLScript.parseImageSize(thisElement.text)
                val imageFileInfo = thisElement.text.split(" ").toTypedArray()
                thisElement.isCentered = imageFileInfo.size > 3 && imageFileInfo[3].lowercase(Locale.getDefault()) == "c"
                if (imageFileInfo.size > 0) {
                    currentTextHTML.append("<p class=\'image").append(if (thisElement.isCentered) " center" else "").append("'><img src=\"").append(FNHTMLScript.imagePath(imageFileInfo[0])).append("\" width=\"").append(imageSize[0]).append("\" height=\"").append(imageSize[1]).append("\"></p>")
                }
                continue
            }
            // dualDialogueState counts dual-dialogue character cues in the open block. The first
            // cue opens the wrapper and the left column, and the second closes the left column and
            // opens the right. A third cue closes the block and starts a new one, resetting the
            // count to 1.
            if (thisElement.type == 1 && thisElement.isDualDialogue) { // dual-dialogue character
                dualDialogueState++
                if (dualDialogueState == 3) {
                    currentTextHTML.append("</div>\n</div>\n")
                }
                if (dualDialogueState == 1 || dualDialogueState == 3) {
                    currentTextHTML.append("<div class=\'dual-dialogue\'>\n")
                    currentTextHTML.append("<div class=\'dual-dialogue-left\'>\n")
                    dualDialogueState = 1
                } else {
                    currentTextHTML.append("</div>\n<div class=\'dual-dialogue-right\'>\n")
                }
            } else if (dualDialogueState >= 2 && !DaldaLix.containsInt(FNHTMLScript.groupTypes, thisElement.type)) {
                currentTextHTML.append("</div>\n</div>\n")
                dualDialogueState = 0
            }
            // Headings are checked after the dual-dialogue logic, so a heading can close an open
            // block. Each heading gets a fresh random id and links to itself.
            if (thisElement.type == 0) {
                val uuid = UUID.randomUUID().toString()
                currentTextHTML.append("<a id=\"$uuid\"/><a style=\"text-decoration: none;\" href=\"#$uuid\"><div class=\"section-heading\">${TextUtils.htmlEncode(thisElement.text)}</div></a>")
                continue
            }
            val sceneNumber = thisElement.sceneNumber
            var s = if (thisElement.type == 12 && sceneNumber != null) {
                val sceneNumberHTML = TextUtils.htmlEncode(sceneNumber.toString())
                "<span class=\'scene-number-left\'>$sceneNumberHTML</span>" + TextUtils.htmlEncode(thisElement.text) + "<span class=\'scene-number-right\'>$sceneNumberHTML</span>"
            } else {
                TextUtils.htmlEncode(thisElement.text)
            }

            // htmlEncode leaves ^ untouched, so the dual-dialogue marker is still present to be
            // stripped here.
            if (thisElement.type == 1 && thisElement.isDualDialogue) { // remove ^
                s = s.replace("\\^".toRegex(), "")
            }

            // Formatting
            s = FNHTMLScript.formatMarkup(s)
            // Markup formatting works after encoding because asterisks, underscores and brackets
            // pass through htmlEncode unchanged. An element whose text ends up empty gets no
            // paragraph.
            if (s != "") {
                val center = if (thisElement.isCentered) " center" else ""
                // The CSS class is the type name lowercased with spaces turned into hyphens, so a
                // name "A B" gives class "a-b".
                currentTextHTML.append("<p class=\'").append(FNElement.elementTypeString(thisElement.type).lowercase(Locale.getDefault()).replace(' ', '-')).append(center).append("\'>").append(s).append("</p>\n")
            }
            if (index == pageElementSize - 1 && dualDialogueState >= 2) { // Last element of the page: close the dual-dialogue
                if (DaldaLix.containsInt(FNHTMLScript.groupTypes, thisElement.type)) {
                    currentTextHTML.append("</div></div>")
                }
            }
        }
        pages[p] = currentTextHTML.toString()
    }
    // Suspends once the lock is released, letting cancellation of the job take effect and other
    // coroutines run.
    yield()
}
