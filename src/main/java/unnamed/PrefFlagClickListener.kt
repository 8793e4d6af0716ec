/*
 * Records a one-time acknowledgement when a dialog button is pressed, chosen by the action code.
 * Codes 0 and 1 set a flag in the default preferences of the given activity, and code 2 only
 * closes the comparison activity. Any other code sets a flag in the SharedPreferences passed as
 * target.
 */
package unnamed

import android.content.DialogInterface
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.AboutActivity
import com.daldalix.daldalix.ClamDiggerActivity
import com.daldalix.daldalix.compare.ScriptCompareActivity

class PrefFlagClickListener(
    val action: Int,
    val target: Any): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when(action) {
            0 -> {
                PreferenceManager.getDefaultSharedPreferences(
                    (target as AboutActivity).baseContext).edit().apply {
                    putBoolean("TaCAgreed", true)
                    // Inside the scope block this apply() is the Editor's own asynchronous write,
                    // not Kotlin's apply function.
                    apply()
                }
            }
            1 -> {
                PreferenceManager.getDefaultSharedPreferences(
                    (target as ClamDiggerActivity).baseContext).edit().apply() {
                    putBoolean("sawAboutClam", true)
                    apply()
                }
            }
            2 -> {
                (target as ScriptCompareActivity).finish()
            }
            else -> {
                (target as SharedPreferences).edit().apply() {
                    putBoolean("readStylingWarning", true)
                    apply()
                }
            }
        }
    }
}
