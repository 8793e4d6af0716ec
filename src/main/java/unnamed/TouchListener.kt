package unnamed

import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.backup.DSBackupActivity

/**
 * Both branches return false, so the touch still reaches the view's own handling.
 */
class TouchListener(private val kind:Int, private val instance:Any):View.OnTouchListener{
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when(kind){
            0->{
                (this.instance as DSBackupActivity).behavior.c(4)
                return false
            }
            else -> {
                val ssf = this.instance as ScriptEditFragment
                // While locked, a selection that moved before the saved start or past the saved
                // end is widened back to include the saved range.
                if(ssf.selectionLocked) {
                    try {
                        if (ssf.et.selectionStart < ssf.lastSelectionStart) {
                            ssf.et.setSelection(ssf.et.selectionStart, ssf.lastSelectionEnd)
                        } else if (ssf.et.selectionEnd > ssf.lastSelectionEnd) {
                            ssf.et.setSelection(ssf.et.selectionEnd, ssf.lastSelectionStart)
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        // An out-of-range index is only logged; the saved range is still updated
                        // below.
                        Log.e("DaldaLix/SEF", e.localizedMessage, e)
                    }
                }
                // Saved after every touch, so the next comparison uses the current selection.
                ssf.lastSelectionEnd = ssf.et.selectionEnd
                ssf.lastSelectionStart = ssf.et.selectionStart
                return false
            }
    }
}}
