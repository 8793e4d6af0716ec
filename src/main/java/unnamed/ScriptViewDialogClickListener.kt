package unnamed

import android.content.DialogInterface
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.ScriptViewFragment

/**
 * kind picks the action: 0 records the terms as agreed and moves the pager, 1 clears search
 * highlighting, 2 opens the file picker, and any other value records that the notice was seen.
 */
class ScriptViewDialogClickListener(val fragment: ScriptViewFragment, val kind: Int)
    : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> { // agreed to the terms and conditions
                    fragment.requireActivity().run {
                        val defaultSharedPrefs =
                            PreferenceManager.getDefaultSharedPreferences(this)
                    // ScriptViewFragment.listener is unregistered while the flag is written.
                    // commit() finishes before the listener is registered again.
                    defaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
                    fragment.editor.putBoolean("TaCAgreed", true)
                    fragment.editor.commit() // written synchronously
                    defaultSharedPrefs.registerOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
                }
                // The cast requires the hosting activity to be DaldaLix; any other host throws
                // ClassCastException.
                (fragment.activity as DaldaLix).mainBinding.scriptpager.apply {
                    setCurrentItem(1, true)
                }
            }
            1 -> { // remove highlighting from search results
                fragment.binding!!.scriptView.clearMatches()
            }
            2 -> { // Open file picker
                fragment.openFilePicker()
            }
            else -> { // don't show the Brazil notice again
                fragment.prefs.edit().run {
                    putBoolean("sawBrazilNotice", true)
                    apply()
                }
            }
        }
    }
}
