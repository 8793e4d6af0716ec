package com.daldalix.daldalix

import androidx.activity.ComponentActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Wraps the consent flow for this activity and starts Mobile Ads once a consent form has loaded.
 */
class GDPRManager(private val activity: ComponentActivity) {
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(activity)
    var consentForm: ConsentForm? = null

    fun requestConsentUpdate() {
        val params: ConsentRequestParameters = ConsentRequestParameters.Builder().apply {
            setConsentDebugSettings(ConsentDebugSettings.Builder(activity).apply {
                // Debug consent settings apply only to the hashed device IDs listed in
                // R.array.test_device_ids.
                activity.resources.getStringArray(R.array.test_device_ids).toList().forEach { addTestDeviceHashedId(it) }
            }.build())
            setTagForUnderAgeOfConsent(false)
        }.build()

        // A successful update loads the form with canRequestAds true; update failures are ignored.
        consentInformation.requestConsentInfoUpdate(activity, params, {
            loadConsentForm(true)
        }, { })
    }

    fun initializeAds() {
        try {
            MobileAds.initialize(activity.applicationContext)
        } catch (e: NullPointerException) {
            e.localizedMessage
        }
    }

    fun loadConsentForm(canRequestAds: Boolean) {
        UserMessagingPlatform.loadConsentForm(
            activity,
            { form ->
                consentForm = form
                // Ads start only after the form loads, so a failed load leaves them uninitialised.
                if (canRequestAds) initializeAds()
            },
            { }
        )
    }


}
