// Kept out of the build (build/excluded-dev.txt): the library-internal parts split out of CheckedChangeListener (its Chip branch), moved here.
package unnamed

import android.widget.CompoundButton
import com.google.android.material.chip.Chip
import com.google.android.material.internal.MaterialCheckable

class CheckedChangeListenerLibrary(
    private val kind: Int,
    private val instance: Any
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> {
                // Both listeners get the same state; each one that is null is skipped.
                val chip = this.instance as Chip
                val listener: MaterialCheckable.OnCheckedChangeListener? = chip.n
                listener?.a(chip, isChecked)
                val checkedListener = chip.m
                checkedListener?.onCheckedChanged(buttonView, isChecked)
                return
            }
        }
    }
}
