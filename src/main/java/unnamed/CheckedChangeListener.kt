package unnamed

import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.ScriptViewFragment

class CheckedChangeListener(
    private val kind: Int,
    private val instance: Any
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            // Kind 0 (a Chip's own listeners, library code) is kept out of the build in CheckedChangeListenerLibrary.kt.
            else -> {
                // Any kind other than 0 expects a ScriptViewFragment.
                val fragment: Fragment = this.instance as ScriptViewFragment
                val prefs = PreferenceManager.getDefaultSharedPreferences(
                    fragment.requireActivity().baseContext
                )
                val editor = prefs.edit()
                // Stored inverted: a checked box turns the file size warning off.
                editor.putBoolean("warnonfilesize", !isChecked)
                editor.apply()
                return
            }
        }
    }
}
