/*
 * Handles the buttons of the find/replace dialog for a ScriptEditFragment, with mode choosing the
 * action: 0 finds, 1 replaces one occurrence, and any other value replaces all. Each branch copies
 * the dialog's search text, replacement and two check boxes into the fragment's fields, and then
 * runs the action on the fragment. It then writes the same values to the fragment's preferences
 * under lastsearch, lastreplace, matchCase and wrapAround. The fragment's preferences must be
 * non-null, since every branch dereferences them with !!.
 */
package unnamed

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Toast
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.databinding.FindreplaceBinding
import java.util.Locale

/**
 * mode is fixed at construction and onClick ignores both dialog and which, so the action depends
 * only on mode.
 */
class FindReplaceClickListener(val fragment: ScriptEditFragment, val binding: FindreplaceBinding, private val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            // Find
            0 -> {
                // The fragment fields are assigned before any null check below, so the fragment
                // holds the new values even when no search runs.
                fragment.lastReplace = binding.replaceText.text.toString()
                fragment.lastSearch = binding.searchText.text.toString()
                fragment.matchCase = binding.matchCase.isChecked
                fragment.wrapAround = binding.wrapAround.isChecked

                val editor: SharedPreferences.Editor = fragment.preferences!!.edit()

                // The search runs and lastsearch is saved only when the field's text is non-null.
                // The two option flags are saved either way.
                if (null != binding.searchText.text) {
                    fragment.findInText(fragment.lastSearch!!, binding.matchCase.isChecked, binding.wrapAround.isChecked, false)

                    // Save the search text
                    editor.putString("lastsearch", fragment.lastSearch)
                }

                if (null != binding.replaceText.text) {
                    // Save last replacement argument
                    editor.putString("lastreplace", fragment.lastReplace)
                }

                // Save the search options
                editor.putBoolean("matchCase", fragment.matchCase)
                editor.putBoolean("wrapAround", fragment.wrapAround)

                // Commit without notifying our own preference listener
                fragment.preferences!!.unregisterOnSharedPreferenceChangeListener(fragment.preferenceListener)
                // commit writes synchronously, so fragment.preferenceListener is attached again
                // only after all four keys are stored and sees none of these changes.
                editor.commit()
                fragment.preferences!!.registerOnSharedPreferenceChangeListener(fragment.preferenceListener)
                fragment.finishFind()
            }

            // Replace
            1 -> {
                // Same sequence as Find, except that replaceOccurrence gets both the search and
                // the replacement. The !! on lastReplace holds because it was just assigned from
                // toString.
                fragment.lastReplace = binding.replaceText.text.toString()
                fragment.lastSearch = binding.searchText.text.toString()
                fragment.matchCase = binding.matchCase.isChecked
                fragment.wrapAround = binding.wrapAround.isChecked

                val editor: SharedPreferences.Editor = fragment.preferences!!.edit()

                if (null != binding.searchText.text) {
                    fragment.replaceOccurrence(fragment.lastSearch!!, fragment.lastReplace!!, binding.matchCase.isChecked, binding.wrapAround.isChecked, false)

                    // Save the search text
                    editor.putString("lastsearch", fragment.lastSearch)
                }

                if (null != binding.replaceText.text) {
                    // Save last replacement argument
                    editor.putString("lastreplace", fragment.lastReplace)
                }

                // Save the search options
                editor.putBoolean("matchCase", fragment.matchCase)
                editor.putBoolean("wrapAround", fragment.wrapAround)

                // Commit without notifying our own preference listener
                fragment.preferences!!.unregisterOnSharedPreferenceChangeListener(fragment.preferenceListener)
                editor.commit()
                fragment.preferences!!.registerOnSharedPreferenceChangeListener(fragment.preferenceListener)
                fragment.finishFind()
            }

            // Replace All
            else -> {
                fragment.lastReplace = binding.replaceText.text.toString()
                fragment.lastSearch = binding.searchText.text.toString()
                fragment.matchCase = binding.matchCase.isChecked
                fragment.wrapAround = binding.wrapAround.isChecked

                val editor: SharedPreferences.Editor = fragment.preferences!!.edit()

                if (null != binding.searchText.text) {
                    val searchText = fragment.lastSearch!!
                    val replaceText = fragment.lastReplace!!

                    var whatToTell = ""
                    // && binds tighter than ||, so this reads as (match case and the strings are
                    // equal) or (no match case and the replacement contains the search, ignoring
                    // case). Example: search "cat" and replacement "Cats". With match case off,
                    // "Cats" contains "cat", so only the refusal toast is shown. With match case
                    // on, the strings differ and the loop runs.
                    if (binding.matchCase.isChecked && (replaceText == searchText) || (!binding.matchCase.isChecked && replaceText.contains(searchText, ignoreCase = true))) {
                        whatToTell = fragment.getString(R.string.toast_youcantreplacetxtwithitself)
                    } else {
                        var changedCount = 0
                        // Start from the very beginning
                        fragment.editText.setSelection(0, 0)

                        // Replace until no further match is found
                        while (fragment.replaceOccurrence(searchText, replaceText, binding.matchCase.isChecked, false, true)) {
                            // Each true result from replaceOccurrence counts one replacement.
                            // Wrap-around is passed as false here whatever the check box says.
                            changedCount++
                        }

                        // For 3 replacements this is the changed_to text filled with both strings,
                        // then " 3 " formatted in the default locale, then the R.plurals.time form
                        // chosen for 3, then a period. A count of 0 gives " 0 " with the plural
                        // form for 0.
                        whatToTell =
                            String.format(fragment.getString(R.string.changed_to), searchText, replaceText) +
                                    String.format(Locale.getDefault(), " %d ", changedCount) +
                                    fragment.resources.getQuantityString(R.plurals.time, changedCount) + "."
                    }
                    // The same long toast carries either the refusal or the count.
                    fragment.greenToast(whatToTell, Toast.LENGTH_LONG)

                    // Save for future reference what the user searched for:
                    editor.putString("lastsearch", fragment.lastSearch)
                }

                if (null != binding.replaceText.text) {
                    // Save replacement argument as the new last replacement
                    editor.putString("lastreplace", fragment.lastReplace)
                }

                // Save the search options
                editor.putBoolean("matchCase", fragment.matchCase)
                editor.putBoolean("wrapAround", fragment.wrapAround)

                // Commit without notifying our own preference listener
                fragment.preferences!!.unregisterOnSharedPreferenceChangeListener(fragment.preferenceListener)
                editor.commit()
                // Unlike the other two branches, this one ends after the commit without calling
                // finishFind.
                fragment.preferences!!.registerOnSharedPreferenceChangeListener(fragment.preferenceListener)
            }
        }
    }
}
