/*
 * Touch hook with two behaviours picked by kind: 0 collapses the backup screen's bottom sheet, and
 * any other kind extends the editor's text selection while shift is held. Both return false, so
 * the touch is not consumed and the view still handles it.
 */
package unnamed

import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.backup.DSBackupActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

class TouchListener(private val kind:Int, private val instance:Any):View.OnTouchListener{
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when(kind){
            0->{
                (this.instance as DSBackupActivity).behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                return false
            }
            else -> {
                val fragment = this.instance as ScriptEditFragment
                if(fragment.shiftPressed) {
                    try {
                        // With a stored range of 10..20 and a touch that leaves the start at 5,
                        // the selection becomes 5..20, keeping the old end as the anchor.
                        if (fragment.editText.selectionStart < fragment.selectionStart) {
                            fragment.editText.setSelection(fragment.editText.selectionStart, fragment.selectionEnd)
                        } else if (fragment.editText.selectionEnd > fragment.selectionEnd) {
                            fragment.editText.setSelection(fragment.editText.selectionEnd, fragment.selectionStart)
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        // An out-of-range index is logged, and the selection is left as the touch
                        // set it.
                        Log.e("DaldaLix/SEF", e.localizedMessage, e)
                    }
                }
                // The current selection is saved after any adjustment so the next touch compares
                // against it, even when shift is not held.
                fragment.selectionEnd = fragment.editText.selectionEnd
                fragment.selectionStart = fragment.editText.selectionStart
                return false
            }
    }
}}
