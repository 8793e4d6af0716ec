// The library-internal parts split out of SettingsFragment (PreferenceFragmentCompat's setPreferencesFromResource body), kept out of the build.
package com.daldalix.daldalix

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import unnamed.StringAndMathHelpers

/**
 * Inflates R.xml.basic_prefs and optionally narrows it to the sub-screen keyed by rootKey. When
 * that screen differs from the manager's current one, it installs it, sets h0 and, if i0 is set,
 * queues message 1 on k0.
 */
abstract class SettingsFragmentLibrary : PreferenceFragmentCompat() {
    override fun v0(rootKey: String?) {
        val screen = preferenceManager ?:
            throw RuntimeException("This should be called after super.onCreate.")
        val xml = R.xml.basic_prefs
        val rootPrefs: PreferenceScreen = screen.inflateFromResource(requireContext(), xml, null)
        var preference: Preference? = rootPrefs
        // A null rootKey keeps the whole tree. A key that is missing or names a non-screen
        // preference fails require with IllegalArgumentException.
        if (null != rootKey) {
            preference = rootPrefs.findPreference<Preference>(rootKey)
            require(preference is PreferenceScreen) {
                StringAndMathHelpers
                    .joinIntsAndStrings("Preference object with key ", rootKey, " is not a PreferenceScreen")
            }
        }
        val prefs: PreferenceScreen? = (preference as PreferenceScreen)

        val preferenceManager: PreferenceManager = preferenceManager
        val currentRoot: PreferenceScreen? = preferenceManager.preferenceScreen
        // Reference comparison: when the screens differ, the old root is detached before h is
        // replaced.
        if (prefs !== currentRoot) {
            currentRoot?.onDetached()
            preferenceManager.h = prefs
            if (null != prefs) {
                h0 = true
                if (i0) {
                    // The hasMessages check keeps at most one message 1 queued, however often this
                    // runs.
                    if (!k0.hasMessages(1)) {
                        k0.obtainMessage(1).sendToTarget()
                    }
                }
            }
        }
    }

}
