/*
 * Stores zero as lastProgressPercent, unregistering the shared listener around the synchronous
 * commit so this write does not notify it.
 */
package com.daldalix.daldalix

fun resetSavedScrollProgress(scriptViewFragment: ScriptViewFragment) {
    scriptViewFragment.prefs
        .unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
    scriptViewFragment.editor.putFloat("lastProgressPercent", 0f)
    scriptViewFragment
        .editor.commit()
    scriptViewFragment.prefs
        .registerOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
}
