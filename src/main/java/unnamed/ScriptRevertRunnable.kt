package unnamed

import androidx.core.content.ContextCompat
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment

/**
 * Mode 0 reloads the script text into the editor and resets the editing state;
 * any other mode only updates the UI.
 */
class ScriptRevertRunnable(
    val fragment: ScriptEditFragment,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // The watcher is detached so that setText is not taken as an edit. It is
                // re-attached afterwards and the history is reset.
                fragment.editText.removeTextChangedListener(fragment)
                fragment.editText.setText(fragment.script!!.text)
                fragment.editText.setSelection(0)
                fragment.editText.addTextChangedListener(fragment)
                fragment.undoRedo.clearHistory()
                // After the reload the editor matches the stored text, so the script is marked
                // unmodified.
                fragment.script!!.isModified = false
                // Only saveItem is checked. The save button is dereferenced on the
                // assumption that it exists whenever the item does.
                if (fragment.saveItem != null) {
                    fragment.saveItem!!.isEnabled = false
                    fragment.saveButton!!.setImageDrawable(
                        ContextCompat.getDrawable(
                            fragment.requireActivity(),
                            R.drawable.ic_menu_save
                        )
                    )
                    fragment.updateUndoRedoMenuItems()
                }
                fragment.updateSuggestions()
                fragment.updateUi()
            }
            else -> fragment.updateUi()
        }
    }
}
