package unnamed

import android.view.View
import com.daldalix.daldalix.ScriptEditFragment

/**
 * An [android.view.View.OnLongClickListener]
 * class.
 *
 *
 * This class is used to show the save-as dialog.
 */
class ScriptEditLongClickListener : View.OnLongClickListener {
    val fragment // The fragment to which this only purpose class belongs.
            : ScriptEditFragment

    /**
     * The Constructor of the [ScriptEditLongClickListener] class.
     * The new instance will used for the ScriptEdit Fragment for long click events.
     * @param fragment Reference to the [ScriptEditFragment].
     */
    constructor(fragment: ScriptEditFragment) {
        this.fragment = fragment
    }

    /**
     * Called when the view is long clicked.
     * @param view
     * The view that was clicked.
     * @return
     * False.
     */
    override fun onLongClick(view: View): Boolean {
        // The save-as dialog opens on every long press.
        fragment.showSaveAsDialog()
        // Returning false leaves the long click unconsumed, so the view's default long-press
        // handling still follows.
        return false
    }
}
