/*
 * Settings screen that inflates basic_prefs and then adjusts individual preferences in onCreate:
 * the watermark input, the typewriter volume range, the theme entries, the subscription category
 * and the GDPR category. While the fragment is resumed it listens to its shared preferences, and
 * onSharedPreferenceChanged sends each changed key to updateSummary, which rewrites that
 * preference's summary or title. onResume also fills every summary once, so values changed
 * elsewhere show up. onPause removes the listener again. Clicks on action-only preferences are
 * handled by key in onPreferenceTreeClick, and each of them then falls through to the default
 * handling.
 */
package com.daldalix.daldalix

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.text.HtmlCompat
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.ump.ConsentInformation
import unnamed.DelegatingCallback
import unnamed.PrefFlagClickListener
import unnamed.PreferenceInputCallbacks

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // PreferenceFragmentCompat builds the preference hierarchy inside super.onCreate through
        // onCreatePreferences, so every findPreference call below depends on this call running
        // first.
        super.onCreate(savedInstanceState)
        // Attach the input callbacks to the watermark EditTextPreference
        val prefCreateWm = findPreference<EditTextPreference>("watermarkText")
        prefCreateWm?.setOnBindEditTextListener(PreferenceInputCallbacks())
        // Set the max value for the typewriter sound seekbar
        val prefTypeSound = findPreference<SeekBarPreference>("typewriterVolume")!!
        // The seekbar range becomes 0 to 10. At 0 the summary is the descriptive string; any other
        // value shows the bare number, so 7 shows "7".
        prefTypeSound.max = 10
        val prefTypeSoundVal = prefTypeSound.value
        when (prefTypeSoundVal) {
            0 -> prefTypeSound.summary = getString(R.string.pref_typewriterSound_summary)
            else -> prefTypeSound.summary = prefTypeSoundVal.toString()
        }
        // updateSummary has no case for typewriterVolume, so onSharedPreferenceChanged never
        // touches the summary set above.
        prefTypeSound.onPreferenceChangeListener = DelegatingCallback(6, this)
        // Use the API 28+ theme options where available
        val prefGeneralCat = findPreference<PreferenceCategory>("generalCat")
        val prefTheme = findPreference<ListPreference>("prefsTheme")
        // Only the visible entries are swapped, so the API 28 array has to match the existing
        // entry values position for position. A ListPreference pairs entries with values by index.
        if (prefGeneralCat != null && prefTheme != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            prefTheme.entries = prefTheme.context.resources
                .getTextArray(R.array.themeOptionsApi28)
        }
        // Hide the Subscription category when necessary
        try {
            // Any exception in this block, including requireActivity throwing when the fragment is
            // detached, is logged with a generic message. onCreate then carries on with the GDPR
            // block.
            val subscriptionPrefs = findPreference<PreferenceCategory>("SubscriptionPrefs")
            if (null != subscriptionPrefs && null != requireActivity().intent) {
                // The category stays only when the extra is exactly the string "true". A missing
                // extra gives null, which also hides it.
                if (requireActivity().intent.getStringExtra("isSubscribedToNoAds") != "true") {
                    // Children are removed before hiding, so none of the subscription preferences
                    // stays reachable or clickable.
                    subscriptionPrefs.removeAll()
                    subscriptionPrefs.isVisible = false
                }
            }
        } catch (e: Exception) { Log.e("DaldaLix", this.getString(R.string.error)) }

        // Show the GDPR category when necessary
        try {
            val gdpr = GDPRManager(requireActivity())
            gdpr.requestConsentUpdate()
            // The GDPR category and its update entry are made visible only for the REQUIRED or
            // OBTAINED status. For any other status they keep the visibility defined in the XML.
            if (ConsentInformation.ConsentStatus.REQUIRED == gdpr.consentInformation.consentStatus
                || ConsentInformation.ConsentStatus.OBTAINED == gdpr.consentInformation.consentStatus
            ) {
                // A missing key (!!) or a preference that is not a PreferenceCategory throws, and
                // the surrounding catch absorbs it.
                val prefGDPR = findPreference<Preference>("GDPRPrefs")!!
                (prefGDPR as PreferenceCategory).isVisible = true
                val prefUpdateGDPR = findPreference<Preference>("UpdateGDPRPref")!!
                prefUpdateGDPR.isVisible = true
            }
        } catch (e: Exception) { Log.e("DaldaLix", this.getString(R.string.error)) }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so no summary updates arrive while the
        // fragment is paused.
        preferenceScreen.sharedPreferences!!
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered before the summaries are filled below, so changes from this
        // point on also refresh their summaries.
        preferenceScreen.sharedPreferences!!
            .registerOnSharedPreferenceChangeListener(this)

        // Create summary text for the prefsTheme array
        updateSummary(preferenceScreen.sharedPreferences!!, "prefsTheme")

        // Create summary text for the fontchoice array
        updateSummary(preferenceScreen.sharedPreferences!!, "fontchoice")

        // Create summary text for the editfontchoice array
        updateSummary(preferenceScreen.sharedPreferences!!, "editfontchoice")

        // Create summary text for the range of font sizes
        updateSummary(preferenceScreen.sharedPreferences!!, "viewfontsize")

        // Create summary text for the range of font sizes
        updateSummary(preferenceScreen.sharedPreferences!!, "editfontsize")

        // Create summary text for the voice gender array
        updateSummary(preferenceScreen.sharedPreferences!!, "gender")

        // Create summary text for the voice speed range
        updateSummary(preferenceScreen.sharedPreferences!!, "voicespeed")

        // Create summary text for the max saves array
        updateSummary(preferenceScreen.sharedPreferences!!, "prefsMaxSaves")
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Without a context, and below when the key is null, the click counts as handled and super
        // is not called.
        context ?: return true
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().baseContext)
        val prefKey = preference.key ?: return true
        // If the user selected the auto-styling option and hasn't read warning, show it
        if (prefKey == "autostyling") {
            // The styling warning appears only while readStylingWarning is false. The positive
            // button's listener receives prefs and the value 3.
            if (!prefs.getBoolean("readStylingWarning", false)) {
                try {
                    MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme).let {
                            dialog ->
                        dialog.setMessage(requireActivity().baseContext.resources
                            .getText(R.string.style_note))
                            .setTitle(requireActivity().getString(R.string.autoStylingDialogTitle))
                            .setPositiveButton(getString(R.string.button_read_styling_warning),
                                PrefFlagClickListener(3, prefs))
                        dialog.create().apply {
                            // The dialog cannot be cancelled, so the positive button is the only
                            // way to close it.
                            setCancelable(false)
                            show()
                        }
                    }
                } catch (e: NullPointerException) {
                    Log.e("DaldaLix", "Error showing styling message!")
                }
            }
        }
        if (prefKey == "browsefontchoice") {
            try {
                // Opens the fonts page in a custom tab. An ActivityNotFoundException is logged,
                // and the click still goes on to super.
                var url = getString(R.string.uri_google_fonts)
                DaldaLix.openCustomTab(requireActivity(), url)
            } catch (ignored: ActivityNotFoundException) {
                Log.e("DaldaLix", ignored.toString())
            }
        }
        // Take user to Manage Subscriptions page in Play Store
        if (prefKey == "CancelSubPref") {
            try {
                var url = getString(R.string.uri_play_subscription_center)
                DaldaLix.openCustomTab(requireActivity(), url)
            } catch (ignored: ActivityNotFoundException) {
                Log.e("DaldaLix", ignored.toString())
            }
        }
        // Reopen the GDPR consent options
        if (prefKey == "UpdateGDPRPref") {
            GDPRManager(requireActivity()).loadConsentForm(true)
        }
        // Launch the issue list settings
        if (prefKey == "issueListSettings") {
            // The component is set again to the same settings activity, which leaves the intent
            // explicit.
            Intent(requireActivity(), ClamDiggerSettingsActivity::class.java).let {
                    intent -> intent.component = ComponentName(requireActivity(),
                        ClamDiggerSettingsActivity::class.java)
                // A scene transition is used only from API 32 (S_V2) upward. Older versions start
                // the activity without options.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                    requireActivity().startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(
                            requireActivity()
                        ).toBundle()
                    )
                } else {
                    requireActivity().startActivity(intent)
                }
            }
        }
        // The key checks are separate ifs rather than else branches, so each handled key also
        // reaches super. Its return value is what this method reports.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Recreating the activity after super rebuilds this fragment, so onCreate runs again and
        // the new configuration is applied to every preference.
        super.onConfigurationChanged(newConfig)
        // Recreate the activity to apply the new configuration
        requireActivity().recreate()
    }

    // Inflates the basic preferences (or the sub-screen for rootKey) and shows them
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A null rootKey inflates the whole basic_prefs hierarchy.
        setPreferencesFromResource(R.xml.basic_prefs, rootKey)
    }

    /**
     * Rewrites the text of the preference for one key and does nothing for any other key,
     * including null. It is called from onResume for eight fixed keys and from
     * onSharedPreferenceChanged for every change.
     */
    fun updateSummary(sharedPrefs: SharedPreferences, key: String?) {
        var pref: Preference?
        when (key) {
            "prefsTheme" -> {
                pref = findPreference<Preference>("prefsTheme")
                pref?.let {
                    // The default is "system", and any unknown stored value is treated the same
                    // way. Only the API level decides between the system-default and battery
                    // strings.
                    val summaryId = when (sharedPrefs.getString(key, "system")) {
                        "light" -> R.string.theme_light
                        "dark" -> R.string.theme_dark
                        "system" -> {
                            if (Build.VERSION.SDK_INT >= 28) {
                                R.string.theme_system_default
                            } else {
                                R.string.theme_battery
                            }
                        }
                        else -> {
                            if (Build.VERSION.SDK_INT >= 28) {
                                R.string.theme_system_default
                            } else {
                                R.string.theme_battery
                            }
                        }
                    }
                    // The chosen string goes into the title, not the summary.
                    it.setTitle(summaryId)
                }
                // The theme is reapplied on every prefsTheme update, including each onResume, even
                // when the preference is not found.
                DaldaLixApplication.applyTheme(requireActivity())
            }
            "fontchoice" -> {
                pref = findPreference<Preference>("fontchoice")
                pref?.summary = sharedPrefs.getString(key,
                    getString(R.string.pref_defaultReadFont))
            }
            "editfontchoice" -> {
                pref = findPreference<Preference>("editfontchoice")
                pref?.summary = sharedPrefs.getString(key, "")
            }
            "viewfontsize" -> {
                pref = findPreference<Preference>("viewfontsize")
                // The last two characters are dropped, so the default "1.0pc" becomes "1.0" and
                // shows "1.0x". The stored value needs at least two characters.
                val fontRawSize = sharedPrefs.getString(key, "1.0pc")
                // Remove the two-letter unit suffix for the summary
                val fontCurSize = fontRawSize?.substring(0, fontRawSize.length - 2)
                pref?.summary = "$fontCurSize" + "x"
            }
            "editfontsize" -> {
                pref = findPreference<Preference>("editfontsize")
                val fontRawSize = sharedPrefs.getString(key, "?.0f")
                // The last three characters are dropped, so "12.0f" shows "12 pt" and the default
                // "?.0f" shows "? pt".
                val fontCurSize: String? = fontRawSize?.substring(0, fontRawSize.length - 3)
                pref?.summary = "$fontCurSize" + " pt"
            }
            "gender" -> {
                pref = findPreference<Preference>("gender")
                pref?.summary = sharedPrefs.getString(key,
                    getString(R.string.pref_defaultSpeechGender))
            }
            "voicespeed" -> {
                pref = findPreference<Preference>("voicespeed")
                pref?.summary = sharedPrefs.getString(key,
                    getString(R.string.pref_defaultSpeechSpeed))
            }
            "prefsMaxSaves" -> {
                pref = findPreference<Preference>("prefsMaxSaves")
                if (pref != null) {
                    // The stored count is placed in front of the summary resource and parsed as
                    // HTML, so markup in that resource is rendered. With the default, "100" leads
                    // the text.
                    val maxSaves = sharedPrefs.getString("prefsMaxSaves", "100")
                    val html = "$maxSaves" + getString(R.string.pref_maxSaves_summary)
                    pref.summary = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            }
        }
    }

    /**
     * A null key, as sent when the preferences are cleared on newer Android versions, matches no
     * case in updateSummary and changes nothing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Update the summary pref if a pref changes
        updateSummary(sharedPreferences, key)
    }

}
