/*
 * Persists the fragment's current lastProgressPercent as a float, with the shared listener
 * detached around the synchronous commit so it is not notified.
 */
package com.daldalix.daldalix

fun saveScrollProgress(scriptViewFragment: ScriptViewFragment) {
    scriptViewFragment.prefs.unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
    scriptViewFragment.editor.putFloat(
        "lastProgressPercent",
        scriptViewFragment.lastProgressPercent.toFloat()
    )
    scriptViewFragment.editor.commit()
    scriptViewFragment.prefs.registerOnSharedPreferenceChangeListener(ScriptViewFragment.listener)
}
