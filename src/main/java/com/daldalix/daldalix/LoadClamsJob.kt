/*
 * Reloads the activity's clam list, then starts digging for clams.
 */
package com.daldalix.daldalix

internal class LoadClamsJob(private val activity: ClamDiggerActivity) {
    fun run() {
        activity.clams = ClamDiggerActivity.loadClams()
        ClamDiggerActivity.digForClams(activity)
    }
}
