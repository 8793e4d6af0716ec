package unnamed

import androidx.core.content.ContextCompat
import com.daldalix.daldalix.R
import com.daldalix.daldalix.Script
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
                // These two flags bracket the reload and are both restored before undo tracking is
                // re-applied.
                fragment.changesEnabled = false
                fragment.reverting = true
                // The watcher is detached so that setText is not recorded as an undoable edit. It
                // is re-attached afterwards and the history is reset.
                fragment.textUndoRedo.editText.removeTextChangedListener(fragment.textUndoRedo.watcher)
                fragment.editText.setText(fragment.script!!.text)
                fragment.editText.setSelection(0)
                fragment.textUndoRedo.editText.addTextChangedListener(fragment.textUndoRedo.watcher)
                fragment.textUndoRedo.reset()
                fragment.updateCaret()
                fragment.reverting = false
                fragment.changesEnabled = true
                fragment.textUndoRedo.setTracking(fragment.undoTracking)
                // After the reload the editor matches the stored text, so the script is marked
                // unmodified and saved.
                fragment.script!!.modified = false
                fragment.script!!.saved = true
                // Only saveMenuItem is checked. The other menu items are dereferenced on the
                // assumption that they exist whenever it does.
                if (fragment.saveMenuItem != null) {
                    fragment.saveMenuItem!!.isEnabled = false
                    fragment.saveIcon!!.setImageDrawable(
                        ContextCompat.getDrawable(
                            fragment.requireActivity(),
                            R.drawable.ic_menu_save
                        )
                    )
                    fragment.saveAsItem!!.isVisible = true
                    fragment.exportItem!!.isVisible = true
                    fragment.undoItem!!.isEnabled = true
                    fragment.redoItem!!.isEnabled = true
                    fragment.cutItem!!.isEnabled = true
                    fragment.copyItem!!.isEnabled = true
                    fragment.pasteItem!!.isEnabled = true
                    fragment.selectAllItem!!.isEnabled = true
                }
                // fountainLines is kept only for Fountain scripts.
                if (fragment.script!!.type != Script.ScriptTypes.FOUNTAIN) {
                    fragment.fountainLines.clear()
                }
                fragment.refreshScreen()
                fragment.updateUi()
            }
            else -> fragment.updateUi()
        }
    }
}
