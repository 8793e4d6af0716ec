package unnamed

import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.ScriptViewFragment
import com.google.android.material.chip.Chip
import com.google.android.material.internal.MaterialCheckable

class CheckedChangeListener(
    private val textViewId: Int,
    private val instance: Any
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (textViewId) {
            0 -> {
                // Both listeners get the same state; each one that is null is skipped.
                val chip = this.instance as Chip
                val listener: MaterialCheckable.OnCheckedChangeListener? = chip.n
                listener?.a(chip, isChecked)
                val checkedListener = chip.m
                checkedListener?.onCheckedChanged(buttonView, isChecked)
                return
            }
            else -> {
                // Any textViewId other than 0 expects a ScriptViewFragment.
                val fragment: Fragment = this.instance as ScriptViewFragment
                val prefs = PreferenceManager.a(
                    fragment.k0().baseContext
                )
                val e = prefs.edit()
                // Stored inverted: a checked box turns the file size warning off.
                e.putBoolean("warnonfilesize", !isChecked)
                e.apply()
                return
            }
        }
    }
}
