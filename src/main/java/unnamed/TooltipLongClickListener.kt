/*
 * On long press, sets the tooltip of the fragment's root view to the script's text for the uri.
 * The listener then returns false, leaving the event unconsumed.
 */
package unnamed

import android.net.Uri
import android.view.View
import androidx.appcompat.widget.TooltipCompat
import com.daldalix.daldalix.ScriptViewFragment

class TooltipLongClickListener(private val fragment: ScriptViewFragment, private val uri : Uri) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        // This throws if the fragment has no view or no script.
        TooltipCompat.setTooltipText(fragment.requireView(), fragment.script!!.tooltipText(uri))
        return false
    }
}
