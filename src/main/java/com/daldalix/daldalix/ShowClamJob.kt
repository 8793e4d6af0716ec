/*
 * Fills the main screen with one dug clam: its position out of count, element name and type, hit
 * count, HTML-rendered matched text and description, editable element text and advice. It then
 * ties the switch to a per-clam preference and sets up the Next/Done and Previous buttons. It also
 * sets the activity's swipe handlers, which call ClamDiggerActivity.showClam with the neighbouring
 * entry of activity.dugClams, so each swipe builds the next view the same way. On every tenth
 * index after the first it also refreshes the ad.
 */
package com.daldalix.daldalix

import androidx.core.text.HtmlCompat
import unnamed.FinishOnClickListener
import unnamed.NoOpCheckedChangeListener

/*
Displays the clams one by one as the user slides forward and back through them.
*/
internal class ShowClamJob(
    private val activity: ClamDiggerActivity,
    private val index: Int,
    private val count: Int,
    private val dugClam: ClamDiggerActivity.DugClam,
    private val found: Int
) {
    fun run() {
        activity.clamdiggerMainBinding.clamDiggerCheckForThisBox.setEnabled(true)
        // index is zero-based while the counter is one-based, so index 0 of 5 shows as issue 1 of
        // 5.
        val issueNum = index + 1
        activity.clamdiggerMainBinding.clamdiggerCountText.text = activity.getString(
            R.string.clamDiggerIssueCount, issueNum, count
        )
        val element = dugClam.element
        val clam = dugClam.clam
        activity.clamdiggerMainBinding.clamdiggerElement.text = activity.getString(
            R.string.clamDiggerNameInElement,
            clam.name, FNElement.elementTypeString(element.type)
        )
        // found also picks the quantity string for the word after it, so 1 and 3 get their own
        // plural forms.
        activity.clamdiggerMainBinding.clamdiggerStatus.text =
            activity.getString(
                R.string.clamdiggerFound, found,
                activity.resources.getQuantityString(R.plurals.time, found)
            )

        // The matched text and the description hold HTML, and legacy mode turns their tags into
        // styled spans for the text views.
        val pretty = HtmlCompat
            .fromHtml(
                dugClam.pretty,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        activity.clamdiggerMainBinding.clamdiggerOriginalText.setText(pretty)
        activity.clamdiggerMainBinding.clamdiggerExplanation.setText(
            HtmlCompat.fromHtml(
                clam.description,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        )
        activity.clamdiggerMainBinding.clamdiggerEditText.text = element.text
        activity.clamdiggerMainBinding.clamdiggerInstructionsText.text = clam.advice

        // Set the switch, which means setting a no-op listener to avoid
        // spurious stuff, checking the switch position, then setting
        // the listener for real.
        activity.clamdiggerMainBinding.clamDiggerCheckForThisBox
            .setOnCheckedChangeListener(
                NoOpCheckedChangeListener()
            )
        // The no-op listener is in place here, so restoring the saved state does not reach
        // ClamToggleListener. The key is the clam name plus -enabled, e.g. Foo-enabled, and a
        // missing key counts as checked.
        activity.clamdiggerMainBinding.clamDiggerCheckForThisBox.isChecked = activity.prefs.getBoolean(
            clam.name + "-enabled", true
        )
        // Only from here on does a user toggle reach ClamToggleListener for this clam.
        activity.clamdiggerMainBinding.clamDiggerCheckForThisBox
            .setOnCheckedChangeListener(
                ClamToggleListener(
                    activity,
                    dugClam
                )
            )

        // Now think about the Done/Next button.
        val hasNext = index <= count - 1
        activity.clamdiggerMainBinding.nextButton.isEnabled = hasNext
        val hasPrev = index > 0
        activity.clamdiggerMainBinding.prevButton.isEnabled = hasPrev
        // Both cases show the entry after index, and the issueNum branch below assigns swipeRight
        // again in either case.
        activity.swipeRight = if (hasPrev) object :
            ClamDiggerActivity.DoSwipeRight() {
            override fun swipe() {
                ClamDiggerActivity.showClam(
                    activity,
                    activity.dugClams[index + 1],
                    index + 1,
                    count,
                    activity.dugClams[index + 1].clam.hitCount
                )
            }
        } else object : ClamDiggerActivity.DoSwipeRight() {
            override fun swipe() {
                ClamDiggerActivity.showClam(
                    activity,
                    activity.dugClams[index + 1],
                    index + 1,
                    count,
                    activity.dugClams[index + 1].clam.hitCount
                )
            }
        }

        // issueNum below count means a later clam exists: with count 5, index 3 gives issueNum 4
        // and Next, while index 4 gives issueNum 5 and Done.
        if (issueNum < count) {
            activity.clamdiggerMainBinding.nextButton
                .text = activity.getString(R.string.clamDiggerNext)
            activity.clamdiggerMainBinding.nextButton
                .setOnClickListener(
                    ClamNavigationListener(
                        activity, index, count, 0
                    )
                )
            activity.swipeRight = object : ClamDiggerActivity.DoSwipeRight() {
                override fun swipe() {
                    ClamDiggerActivity.showClam(
                        activity,
                        activity.dugClams[index + 1],
                        index + 1,
                        count,
                        activity.dugClams[index + 1].clam.hitCount
                    )
                }
            }
        } else {
            activity.clamdiggerMainBinding.nextButton
                .text = activity.getString(R.string.clamDiggerDone)
            activity.clamdiggerMainBinding.nextButton.isEnabled
            activity.clamdiggerMainBinding.nextButton
                .setOnClickListener(
                    FinishOnClickListener(activity, 0)
                )
            // On the last clam a right swipe gets a DoSwipeRight with no override, so it never
            // calls showClam past the end of dugClams.
            activity.swipeRight = object : ClamDiggerActivity.DoSwipeRight() {}
        }
        // Previous uses the same navigation listener as Next, with 1 as the last argument instead
        // of 0. hasPrev above disables the button on the first clam.
        activity.clamdiggerMainBinding.prevButton
            .setOnClickListener(
                ClamNavigationListener(
                    activity, index, count, 1
                )
            )
        // Left swipe does nothing on the first clam.
        activity.swipeLeft = if (hasPrev) object :
            ClamDiggerActivity.DoSwipeLeft() {
            // Steps back one entry and passes that clam's own hitCount as the found value for its
            // status line.
            override fun swipe() {
                ClamDiggerActivity.showClam(
                    activity,
                    activity.dugClams[index - 1],
                    index - 1,
                    count,
                    activity.dugClams[index - 1].clam.hitCount
                )
            }
        } else object : ClamDiggerActivity.DoSwipeLeft() {}
        // every tenth clam after the first
        if (index != 0)
            // With zero-based indices this refreshes the ad at 10, 20, 30 and so on, never at 0.
            if (index % 10 == 0) {
                try {
                    activity.updateAd()
                } catch (e: NullPointerException) {
                    e.toString()
                }
            }
    }
}
