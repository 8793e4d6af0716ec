package com.daldalix.daldalix.compare

import java.util.LinkedList
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch as DiffEngine

/**
 * The app's diff engine: hands on to the diff-match-patch library, with the members the compare
 * screen and ClamDigger call.
 */
class DiffMatchPatch {
    private val engine = DiffEngine()

    /** Seconds before diffMain gives up refining and returns what it has; 0 means no limit. */
    var timeout: Float
        get() = engine.diffTimeout
        set(value) {
            engine.diffTimeout = value
        }

    fun diffMain(text1: String, text2: String): MutableList<Diff> = fromEngine(engine.diffMain(text1, text2))

    class Diff(val op: Operation, val text: String) {
        enum class Operation { INSERT, DELETE, EQUAL }
    }

    companion object {
        private fun toEngine(diff: List<Diff>) =
            diff.mapTo(LinkedList()) { DiffEngine.Diff(DiffEngine.Operation.valueOf(it.op.name), it.text) }

        private fun fromEngine(diff: List<DiffEngine.Diff>) =
            diff.mapTo(mutableListOf()) { Diff(Diff.Operation.valueOf(it.operation.name), it.text) }

        /** Merges small equalities into the edits around them so the diff reads as words, not letters. */
        fun cleanupSemantic(diff: MutableList<Diff>) {
            val cleaned = toEngine(diff)
            DiffEngine().diffCleanupSemantic(cleaned)
            diff.clear()
            diff.addAll(fromEngine(cleaned))
        }

        /** HTML with insertions in ins and deletions in del; each line break stays a "\n" after its br. */
        fun diffToString(diff: List<Diff>): String = DiffEngine().diffPrettyHtml(toEngine(diff)).replace("<br>", "<br>\n")
    }
}
