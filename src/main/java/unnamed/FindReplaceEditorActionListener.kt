/*
 * Handles the keyboard action key in find/replace text fields so that pressing Enter acts like a
 * dialog button. mode 0 runs a find and mode 1 a single replace on a ScriptEditFragment, reading
 * the fields from a FindreplaceBinding. Any other mode searches a ScriptViewFragment using the
 * text of an EditText. Each branch that acts dismisses the dialog first and stores the search
 * values in shared preferences with the fragment's own listener detached. Every branch returns
 * true, whatever the action.
 */
package unnamed

import android.content.SharedPreferences
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptViewFragment
import com.daldalix.daldalix.databinding.FindreplaceBinding

/**
 * operand and holder are untyped, and their meaning depends on mode: a fragment and a binding for
 * 0 and 1, and an EditText and a ScriptViewFragment otherwise. A mismatch throws
 * ClassCastException at the cast.
 */
class FindReplaceEditorActionListener(val dialog: AlertDialog, val operand: Any?, val holder: Any?, val mode: Int): TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (mode) {
            0 -> {
                val fragment = operand as ScriptEditFragment
                val binding = holder as FindreplaceBinding
                // This happens if the user does a "soft enter," i.e. hits enter instead of clicking a button
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    dialog.dismiss()
                    // These steps match Find in FindReplaceClickListener: copy the four values,
                    // search, and save them under the same preference keys.
                    fragment.lastReplace = binding.replaceText.text.toString()
                    fragment.lastSearch = binding.searchText.text.toString()
                    fragment.matchCase = binding.matchCase.isChecked
                    fragment.wrapAround = binding.wrapAround.isChecked

                    val editor: SharedPreferences.Editor = fragment.preferences!!.edit()

                    if (null != binding.searchText.text) {
                        fragment.findInText(fragment.lastSearch!!, binding.matchCase.isChecked, binding.wrapAround.isChecked, false)
                        editor.putString("lastsearch", fragment.lastSearch)
                    }

                    if (null != binding.replaceText.text) {
                        editor.putString("lastreplace", fragment.lastReplace)
                    }

                    // Save the search options
                    editor.putBoolean("matchCase", fragment.matchCase)
                    editor.putBoolean("wrapAround", fragment.wrapAround)

                    // The fragment's preferenceListener is detached for the duration of the
                    // synchronous commit, so this write does not trigger it.
                    fragment.preferences!!.unregisterOnSharedPreferenceChangeListener(fragment.preferenceListener)
                    editor.commit()
                    fragment.preferences!!.registerOnSharedPreferenceChangeListener(fragment.preferenceListener)
                    fragment.finishFind()
                }
                // Yes (even if we can't handle this command) we've consumed it.
                return true
            }
            1 -> {
                val fragment = operand as ScriptEditFragment
                val binding = holder as FindreplaceBinding
                // This happens if the user does a "soft enter," i.e. hits enter instead of clicking a button
                if (actionId == EditorInfo.IME_ACTION_GO || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    dialog.dismiss()
                    fragment.lastReplace = binding.replaceText.text.toString()
                    fragment.lastSearch = binding.searchText.text.toString()
                    fragment.matchCase = binding.matchCase.isChecked
                    fragment.wrapAround = binding.wrapAround.isChecked

                    val editor: SharedPreferences.Editor = fragment.preferences!!.edit()

                    if (null != binding.searchText.text) {
                        // Here the wrapAround check box value is passed through, unlike the
                        // Replace All loop, which always passes false.
                        fragment.replaceOccurrence(fragment.lastSearch!!, fragment.lastReplace!!, binding.matchCase.isChecked, binding.wrapAround.isChecked, false)
                        editor.putString("lastsearch", fragment.lastSearch)
                    }

                    if (null != binding.replaceText.text) {
                        editor.putString("lastreplace", fragment.lastReplace)
                    }

                    // Save the search options
                    editor.putBoolean("matchCase", fragment.matchCase)
                    editor.putBoolean("wrapAround", fragment.wrapAround)

                    fragment.preferences!!.unregisterOnSharedPreferenceChangeListener(fragment.preferenceListener)
                    editor.commit()
                    fragment.preferences!!.registerOnSharedPreferenceChangeListener(fragment.preferenceListener)
                    fragment.finishFind()
                }
                // Yes (even if we can't handle this command) we've consumed it.
                return true
            }
            // Enter pressed in Find dialog
            else -> {
                // In this mode the roles swap: holder is the ScriptViewFragment and operand is the
                // EditText holding the search term.
                val fragment = holder as ScriptViewFragment
                // This happens if the user does a "soft enter," i.e. hits enter instead of clicking a button
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    dialog.dismiss()
                    val toSearch = (operand as EditText).text
                    // Null text skips both saving and searching, but the commit below still runs.
                    if (null != toSearch) {
                        fragment.prefsEditor.putString("lastsearch", toSearch.toString())
                    }

                    // This uses the static ScriptViewFragment.prefsListener and the fragment's
                    // shared prefsEditor. Any edits already pending in that editor are committed
                    // here too.
                    fragment.prefs.unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.prefsListener)
                    fragment.prefsEditor.commit()
                    fragment.prefs.registerOnSharedPreferenceChangeListener(ScriptViewFragment.prefsListener)
                    if (null != toSearch) {
                        // findText runs after the commit, so the stored lastsearch is already
                        // current when the search starts.
                        fragment.findText(toSearch.toString())
                    }
                }
                // Yes (even if we can't handle this command) we've consumed it.
                return true
            }
        }
    }
}
