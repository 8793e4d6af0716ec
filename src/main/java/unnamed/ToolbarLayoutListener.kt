/*
 * Adjusts ScriptEditFragment's action bar, pager tabs and bottom bar on every global layout pass.
 * A large height difference between the window root and the fragment's root view is treated as an
 * on-screen keyboard. The action bar is hidden only in landscape while that keyboard is up. The
 * tabs and bottom bar follow the "hideSlider" and "hideBottomBar" preferences, reread on each
 * pass, so a changed flag takes effect at the next layout.
 */
package unnamed

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.google.android.material.tabs.TabLayout

class ToolbarLayoutListener(
    val fragment: ScriptEditFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Window root height minus fragment view height in pixels, e.g. 2000 - 1500 = 500, which
        // passes the 400 threshold below; fragment.rootView must be non-null or !! throws.
        val heightDiff: Int = fragment.rootView!!.rootView.height - fragment.rootView!!.height

        val actionBar = (fragment.requireActivity() as AppCompatActivity).supportActionBar
        val pagerTabs: TabLayout = fragment.requireActivity().findViewById(R.id.pagerTabs)
        val bottomBarBackground = fragment.requireActivity().findViewById<ConstraintLayout>(R.id.editBottomBarBackground)
        // Without a support action bar only the tabs and bottom bar are adjusted.
        if (actionBar != null) {
            if (heightDiff > 400) { // probably a slide-in keyboard
                if (fragment.resources.configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                    if (actionBar.isShowing) { actionBar.hide() }
                } else { // in portrait, so always shown
                    if (!actionBar.isShowing) { actionBar.show() }
                }
            } else { // keyboard slid out again
                // Without a keyboard, orientation does not matter and the action bar is always
                // shown.
                if (!actionBar.isShowing) { actionBar.show() }
            }
        }
        // Nothing changes until preferences is set. In landscape with the keyboard up, tabs and
        // bottom bar are hidden whatever "hideSlider" or "hideBottomBar" say.
        if (fragment.preferences != null) {
            if (heightDiff > 400) { // probably a slide-in keyboard
                if (fragment.resources.configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                    if (pagerTabs.visibility != View.GONE) {
                        pagerTabs.visibility = View.GONE
                    }
                } else { // in portrait, so show/hide according to preference
                    pagerTabs.visibility =
                        if (!fragment.preferences!!.getBoolean("hideSlider", false)) {
                            View.VISIBLE
                        } else View.GONE
                }
            } else { // show/hide according to preference
                pagerTabs.visibility =
                    if (!fragment.preferences!!.getBoolean("hideSlider", false)) {
                        View.VISIBLE
                    } else View.GONE
            }
        }

        // The bottom bar is only touched when the activity has that view and preferences are set;
        // a missing flag reads as false, which means visible.
        if (null != bottomBarBackground && fragment.preferences != null) {
            if (heightDiff > 400) { // probably a slide-in keyboard
                if (fragment.resources.configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                    if (bottomBarBackground.visibility != View.GONE) {
                        bottomBarBackground.visibility = View.GONE
                    }
                    // else no change
                } else { // in portrait, so show/hide according to preference
                    bottomBarBackground.visibility =
                        if (!fragment.preferences!!.getBoolean("hideBottomBar", false)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
            } else {
                bottomBarBackground.visibility =
                    if (!fragment.preferences!!.getBoolean("hideBottomBar", false)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
    }
}
