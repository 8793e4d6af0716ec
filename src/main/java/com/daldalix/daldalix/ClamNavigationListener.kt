/*
 * Shows the clam one step after or before this listener's index when its button is tapped. It
 * passes ClamDiggerActivity.showClam the clam, its new position, the unchanged count and the
 * clam's hitCount.
 */
package com.daldalix.daldalix

import android.view.View

class ClamNavigationListener(
    @JvmField val activity: ClamDiggerActivity,
    @JvmField val index: Int,
    @JvmField val count: Int,
    @JvmField val direction: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Direction 0 shows the next clam, any other the previous one
        if (direction == 0) {
            // Both branches read dugClams directly at index + 1 or index - 1, so this listener
            // relies on that neighbouring position existing in the list.
            ClamDiggerActivity.showClam(
                activity,
                activity.dugClams[index + 1],
                index + 1,
                count,
                activity
                    .dugClams[index + 1]
                    .clam
                    .hitCount
            )
        } else {
            ClamDiggerActivity.showClam(
                activity,
                activity.dugClams[index - 1],
                index - 1,
                count,
                activity
                    .dugClams[index - 1]
                    .clam
                    .hitCount
            )
        }
    }
}
