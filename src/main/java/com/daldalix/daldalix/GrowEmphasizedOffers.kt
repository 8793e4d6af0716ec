/*
 * After a one-second suspension, starts a grow animation on views in a dialog's offer list whose
 * string tag contains "emphasize". The search covers exactly four levels of nested view groups
 * below the offer list, so tagged views at any other depth are not animated.
 */
package com.daldalix.daldalix

import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import kotlinx.coroutines.delay

suspend fun growEmphasizedOffers(dialog: AlertDialog, daldaLix: DaldaLix) {
    delay(1000)
    // One loaded Animation instance is passed to every matched view instead of loading one per
    // view.
    val offerGrowAnim = AnimationUtils.loadAnimation(daldaLix, R.anim.button_grow)
    // findViewById returns null when the dialog has no offer list, and in that case nothing is
    // animated.
    val offerListLayout = dialog.findViewById<LinearLayoutCompat>(R.id.offerList)
    // Each view in the list tagged as emphasized gets the grow animation
    // So find their layouts and add the intended animation
    if (offerListLayout != null) {
        for (linearContainerIndex in 0 until offerListLayout.childCount) {
            val linearContainer = offerListLayout.getChildAt(linearContainerIndex)
            if (linearContainer is ViewGroup) {
                val textToRightOfCheckbox = linearContainer
                for (tocIndex in 0 until textToRightOfCheckbox.childCount) {
                    val tocInfo = textToRightOfCheckbox.getChildAt(tocIndex)
                    if (tocInfo is ViewGroup) {
                        val tocTextRow = tocInfo
                        for (ttrIndex in 0 until tocTextRow.childCount) {
                            val ttrContent = tocTextRow.getChildAt(ttrIndex)
                            if (ttrContent is ViewGroup) {
                                val rowContainer = ttrContent
                                for (rowIndex in 0 until rowContainer.childCount) {
                                    val textOrButton = rowContainer.getChildAt(rowIndex)
                                    // Untagged views are skipped, and any non-null tag is cast to
                                    // String, so tags at this level are expected to be strings.
                                    if (textOrButton.tag != null) {
                                        if ((textOrButton.tag as String).contains("emphasize")) {
                                            textOrButton.startAnimation(offerGrowAnim)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
