package com.daldalix.daldalix

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Fades out pages that are off screen, and moves the view and edit fragments' bottom controls as
 * the swipe position changes.
 */
class SlideoverTransformer(
    /** The DaldaLix activity whose fragments' bars follow the page position. */
    @JvmField val daldaLix: DaldaLix
) : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        // Only pages strictly between -1 and 1 stay visible. Pages at -1, 1 or beyond are fully
        // transparent.
        if (position <= -1f || position >= 1f) {
            // offscreen
            view.alpha = 0f
        } else {
            view.alpha = 1f // keep it visible
            // view is at or to the left of the current position
            if (position <= 0f) {
                // The left page stays put, so the incoming page slides over it. At position 0 both
                // branches below run.
                view.translationX = 0f
                // START – slide the bottom bar upwards
                try {
                    // Between 0 and -0.2 the bar is shifted by -5 × width × position. For example,
                    // width 1000 at -0.1 gives translationY 500. Past -0.2 the bar is hidden
                    // instead.
                    if (position > -.2f) {
                        daldaLix.scriptViewFragment?.binding?.viewBottomBar?.alpha = 1f
                        daldaLix.scriptViewFragment?.binding
                            ?.viewBottomBar?.translationY = -5 * pageWidth * position
                    } else {
                        daldaLix.scriptViewFragment?.binding?.viewBottomBar?.alpha = 0f
                    }
                } catch (ignored: NullPointerException) {}
                // STOP – slide the bottom bar upwards
            }
            // view is at or to the right of the current position
            if (position >= 0f) {
                // This partly cancels the pager's own offset. For example, width 1200 at position
                // 0.5 gives -500.
                view.translationX = -pageWidth / 1.2f * position
                // START – slide the bottom bar from the bottom to 0
                try {
                    if (position > -.2f) {
                        daldaLix.scriptEditFragment?.binding?.editBottomBar?.alpha = 1f
                        // The bar moves twice as far as the scroll buttons and the seekbar. Width
                        // 1000 at position 0.1 gives 1000 for the bar and 500 for the others.
                        daldaLix.scriptEditFragment?.binding
                            ?.editBottomBar?.translationY = 5f * position * pageWidth * 2
                        daldaLix.scriptEditFragment?.binding
                            ?.editScrollUp?.translationY = 5f * position * pageWidth
                        daldaLix.scriptEditFragment?.binding
                            ?.editScrollDown?.translationY = 5f * position * pageWidth
                        daldaLix.scriptEditFragment?.binding
                            ?.editScrollUpLeft?.translationY = 5f * position * pageWidth
                        daldaLix.scriptEditFragment?.binding
                            ?.editScrollDownLeft?.translationY = 5f * position * pageWidth
                        daldaLix.scriptEditFragment?.binding
                            ?.editSeekbar?.translationY = 5f * position * pageWidth
                    } else {
                        daldaLix.scriptEditFragment?.binding?.editBottomBar?.alpha = 0f
                    }
                } catch (ignored: NullPointerException) {}
                // STOP – slide the bottom bar from the bottom to 0
            }
        }
    }
}
