package com.daldalix.daldalix

fun scriptViewFragmentLoadWebView2(scriptViewFragment: ScriptViewFragment) {
    // Detaching first keeps this reset of lastProgressPercent from notifying the listener.
    scriptViewFragment.prefs
        .unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.prefsListener)
    scriptViewFragment.prefsEditor.putFloat("lastProgressPercent", 0f)
    scriptViewFragment
        .prefsEditor.commit()
    scriptViewFragment.prefs
        .registerOnSharedPreferenceChangeListener(ScriptViewFragment.prefsListener)
}
