/*
 * Shows the nothing-found message and hides the print menu item.
 */
package com.daldalix.daldalix

class DigForClamsNothingFound(val activity: ClamDiggerActivity) {
    fun run() {
        activity.showNothingFound()
        activity.menuItem?.isVisible = false
    }
}
