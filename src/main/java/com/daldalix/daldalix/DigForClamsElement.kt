package com.daldalix.daldalix

import android.text.Html
import kotlinx.coroutines.yield

// process one element, checking if it's a valid clam search spot and then applying the clam regex
suspend fun digForClamsElement(activity: ClamDiggerActivity, clamIndex: Int, script: Script, elementIndex: Int) {
    // Suspension point between elements, so a cancelled dig can stop here and other coroutines get
    // a turn.
    yield()
    val clam = activity.clams[clamIndex]
    val element = script.elements[elementIndex]
    // A clam with no stored "-enabled" preference counts as enabled.
    if (clam.appliesTo(element) && activity.prefs.getBoolean("${clam.name}-enabled", true) &&
        clam.regex.containsMatchIn(element.text)
    ) {
        clam.hitCount++
        // The matches are found in the plain text and each piece escaped, so no highlight lands
        // inside an escape.
        var last = 0
        val richTextVersion = buildString {
            for (m in clam.regex.findAll(element.text)) {
                append(Html.escapeHtml(element.text.substring(last, m.range.first)))
                append("<span style=\"color:#FFFFFF;\"><span style=\"background-color:#1B5E20;\"><b>${Html.escapeHtml(m.value)}</b></span></span>")
                last = m.range.last + 1
            }
            append(Html.escapeHtml(element.text.substring(last)))
        }
        activity.dugClams.add(ClamDiggerActivity.DugClam(clam, elementIndex, richTextVersion, element))
    }
}
