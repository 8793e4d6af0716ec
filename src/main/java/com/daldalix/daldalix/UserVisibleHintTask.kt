/*
 * Saves the fragment's reading position as lastProgressPercent with a synchronous commit,
 * unregistering the shared listener during the write so it is not notified of it.
 */
package com.daldalix.daldalix

class UserVisibleHintTask(private val fragment : ScriptViewFragment) {
    operator fun invoke() {
        fragment.prefs.unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
        fragment.editor.putFloat("lastProgressPercent", fragment.lastProgressPercent.toFloat())
        fragment.editor.commit()
        fragment.prefs.registerOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
    }
}
