package com.daldalix.daldalix

// reset all progress and start over
class DigAgainResetJob(val activity: ClamDiggerActivity) {
    fun resetAndDig() {
        // Clear old results and zero hit counts first, so the new dig doesn't add onto previous
        // totals.
        activity.dugClams.clear()
        activity.clams.indices.forEach {
            activity.clams[it].hitCount = 0
        }
        activity.digForClams()
    }
}
