package unnamed

import android.content.SharedPreferences
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.ScriptEditFragment

class SettingsChangeListener(val kind: Int, val target: Any) : SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Kind 0 needs a DaldaLix target and any other kind a ScriptEditFragment. A mismatch
        // throws ClassCastException.
        when (kind) {
            0     -> {
                (target as DaldaLix).applyThemePreferences(preferences, key)
            }
            else  -> {
                (target as ScriptEditFragment).updateEditorSettings()
            }
        }
    }
}
