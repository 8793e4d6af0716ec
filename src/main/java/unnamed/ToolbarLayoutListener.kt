package unnamed

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.google.android.material.tabs.TabLayout

/**
 * Runs on every layout pass, so each branch recomputes visibility from scratch. The 400 px
 * threshold separates a shown keyboard from small insets.
 */
class ToolbarLayoutListener(
    val fragment: ScriptEditFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val e = fragment
        // For example, a 2000 px root with 1200 px of content gives 800, which counts as keyboard
        // up. A 2000 px root with 1950 px of content gives 50, which counts as keyboard down.
        val heightDiff: Int = e.contentView!!.rootView.height - e.contentView!!.height

        val actionBar = (e.k0() as AppCompatActivity).Q()
        // pagerTabs is typed non-null, so the layout must contain R.id.pagerTabs whenever this
        // runs.
        val pagerTabs: TabLayout = e.k0().findViewById(R.id.pagerTabs)
        val bottomBarBackground = e.k0().findViewById<ConstraintLayout>(R.id.editBottomBarBackground)
        if (actionBar != null) {
            if (heightDiff > 400) { // probably a slide-in keyboard
                if (e.A().configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                    if (actionBar.g()) { actionBar.f() }
                } else { // in portrait, so always shown
                    if (!actionBar.g()) { actionBar.n() }
                }
            } else { // keyboard slid out again
                if (!actionBar.g()) { actionBar.n() }
            }
        }
        // Nothing changes until sharedPrefs is set. In landscape with the keyboard up, tabs and
        // bottom bar are hidden whatever "hideSlider" or "hideBottomBar" say.
        if (e.sharedPrefs != null) {
            if (heightDiff > 400) { // probably a slide-in keyboard
                if (e.A().configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                    if (pagerTabs.visibility != View.GONE) {
                        pagerTabs.visibility = View.GONE
                    }
                } else { // in portrait, so show/hide according to preference
                    pagerTabs.visibility =
                        if (!e.sharedPrefs!!.getBoolean("hideSlider", false)) {
                            View.VISIBLE
                        } else View.GONE
                }
            } else { // show/hide according to preference
                pagerTabs.visibility =
                    if (!e.sharedPrefs!!.getBoolean("hideSlider", false)) {
                        View.VISIBLE
                    } else View.GONE
            }
        }

        // The bottom bar may be missing from the current layout. In that case it is left alone
        // instead of failing.
        if (null != bottomBarBackground && e.sharedPrefs != null) {
            if (heightDiff > 400) { // probably a slide-in keyboard
                if (e.A().configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                    if (bottomBarBackground.visibility != View.GONE) {
                        bottomBarBackground.visibility = View.GONE
                    }
                    // else no change
                } else { // in portrait, so show/hide according to preference
                    bottomBarBackground.visibility =
                        if (!e.sharedPrefs!!.getBoolean("hideBottomBar", false)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
            } else {
                bottomBarBackground.visibility =
                    if (!e.sharedPrefs!!.getBoolean("hideBottomBar", false)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
    }
}
