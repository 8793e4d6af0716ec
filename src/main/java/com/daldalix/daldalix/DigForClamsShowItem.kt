package com.daldalix.daldalix

// show the dug clam at the given index and reveal the print option
class DigForClamsShowItem(val activity: ClamDiggerActivity, val index: Int) {
    fun run() {
        // index must lie within dugClams, or this lookup throws.
        val dug = activity.dugClams[index]
        activity.showClam(dug, index, activity.dugClams.size, dug.clam.hitCount)
        activity.menuItem?.isVisible = true
    }
}
