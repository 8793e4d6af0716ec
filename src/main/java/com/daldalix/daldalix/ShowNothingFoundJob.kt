/*
 * Shows the empty result of the clam screen: the explanation and original text say nothing was
 * found, and the other labels are set to the clamDiggerEmpty resource. The switch is disabled, so
 * the only action left is the Done button, which hands the click to FinishOnClickListener with 1.
 */
package com.daldalix.daldalix

import unnamed.FinishOnClickListener

internal class ShowNothingFoundJob(private val activity: ClamDiggerActivity) {
    fun run() {
        activity.clamdiggerMainBinding.clamdiggerExplanation.text = activity.getString(R.string.clamDiggerNothingFound)
        activity.clamdiggerMainBinding.clamdiggerOriginalText.text = activity.getString(R.string.clamDiggerNoIssuesFound)
        activity.clamdiggerMainBinding.nextButton.text = activity.getString(R.string.clamDiggerDone)
        activity.clamdiggerMainBinding.clamdiggerElement.text = activity.getString(R.string.clamDiggerEmpty)
        activity.clamdiggerMainBinding.clamdiggerStatus.text = activity.getString(R.string.clamDiggerEmpty)
        activity.clamdiggerMainBinding.clamdiggerCountText.text = activity.getString(R.string.clamDiggerEmpty)
        activity.clamdiggerMainBinding.clamdiggerInstructionsText.text = activity.getString(R.string.clamDiggerEmpty)
        activity.clamdiggerMainBinding.nextButton.isEnabled = true
        activity.clamdiggerMainBinding.clamDiggerCheckForThisBox.isEnabled = false
        activity.clamdiggerMainBinding.nextButton
            .setOnClickListener(
                FinishOnClickListener(
                    activity, 1
                )
            )
        // Both swipe handlers get objects with no override, so a swipe cannot reopen a clam view
        // set up earlier.
        activity.swipeRight = object : ClamDiggerActivity.DoSwipeRight() {}
        activity.swipeLeft = object : ClamDiggerActivity.DoSwipeLeft() {}
    }
}
