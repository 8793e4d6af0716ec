package com.daldalix.daldalix

class UserVisibleHintTask(private val fragment : ScriptViewFragment) {
    operator fun invoke() {
        // Detaches the listener so that saving the progress does not notify it. commit writes
        // synchronously.
        fragment.prefs.unregisterOnSharedPreferenceChangeListener(ScriptViewFragment.prefsListener)
        fragment.prefsEditor.putFloat("lastProgressPercent", fragment.lastProgressPercent.toFloat())
        fragment.prefsEditor.commit()
        fragment.prefs.registerOnSharedPreferenceChangeListener(ScriptViewFragment.prefsListener)
    }
}
