/*
 * Routes a dialog button press by the action code given at construction, casting target and
 * argument to what that code expects. Code 0 starts a comparison and code 1 shows the
 * screenplay-name dialog. Code 2 saves the typed search text as "lastsearch" and searches for it.
 * Any other code loads a Uri into a ScriptViewFragment.
 */
package unnamed

import android.content.DialogInterface
import android.net.Uri
import android.widget.EditText
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptViewFragment
import com.daldalix.daldalix.compare.ScriptCompareActivity

class DialogActionListener(
    val target: Any,
    val action: Int,
    val argument: Any): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when(action) {
            0 -> (target as ScriptCompareActivity)
                .startComparison(argument as Uri)
            1 -> (target as ScriptEditFragment)
                .showNewScreenplayDialog(argument as ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog)
            2 -> (argument as ScriptViewFragment).apply {
                val text = (target as EditText).text
                val searchTerm = text?.toString()
                if (searchTerm != null) {
                    editor.putString("lastsearch", searchTerm)
                }
                // commit() writes synchronously, so ScriptViewFragment.listener is not registered
                // while this write is made; it is registered again right after.
                prefs.unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
                editor.commit()
                prefs.registerOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
                if (searchTerm != null) { findText(searchTerm) }
            }
            else -> (target as ScriptViewFragment).loadUri(argument as Uri)
        }
    }
}
