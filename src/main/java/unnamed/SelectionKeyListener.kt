/*
 * Records the Shift state and the editor's selection on each key event for a ScriptEditFragment,
 * then returns false so the key is still handled normally.
 */
package unnamed

import android.view.KeyEvent
import android.view.View
import com.daldalix.daldalix.ScriptEditFragment

class SelectionKeyListener(val fragment: ScriptEditFragment) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        fragment.shiftPressed = event.isShiftPressed

        fragment.selectionEnd = fragment.editText.selectionEnd
        fragment.selectionStart = fragment.editText.selectionStart

        return false
    }
}
