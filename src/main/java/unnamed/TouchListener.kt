package unnamed

import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.backup.DSBackupActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Both branches return false, so the touch still reaches the view's own handling.
 */
class TouchListener(private val kind:Int, private val instance:Any):View.OnTouchListener{
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when(kind){
            0->{
                (this.instance as DSBackupActivity).behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                return false
            }
            else -> {
                val ssf = this.instance as ScriptEditFragment
                // While locked, a selection that moved before the saved start or past the saved
                // end is widened back to include the saved range.
                if(ssf.shiftPressed) {
                    try {
                        if (ssf.editText.selectionStart < ssf.selectionStart) {
                            ssf.editText.setSelection(ssf.editText.selectionStart, ssf.selectionEnd)
                        } else if (ssf.editText.selectionEnd > ssf.selectionEnd) {
                            ssf.editText.setSelection(ssf.editText.selectionEnd, ssf.selectionStart)
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        // An out-of-range index is only logged; the saved range is still updated
                        // below.
                        Log.e("DaldaLix/SEF", e.localizedMessage, e)
                    }
                }
                // Saved after every touch, so the next comparison uses the current selection.
                ssf.selectionEnd = ssf.editText.selectionEnd
                ssf.selectionStart = ssf.editText.selectionStart
                return false
            }
    }
}}
