package com.daldalix.daldalix

import androidx.activity.ComponentActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import unnamed.ConsentFormLoadListener

/**
 * Wraps the consent flow for this activity: shows the consent form when consent is required and
 * starts Mobile Ads once consent is not required or obtained.
 */
class GDPRManager(val activity: ComponentActivity) {
    val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(activity)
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

        // A successful update loads the form when one is available, which shows it if consent is
        // required; update failures are ignored.
        consentInformation.requestConsentInfoUpdate(activity, params, {
            if (consentInformation.isConsentFormAvailable) loadConsentForm(false)
            if (consentInformation.consentStatus != ConsentInformation.ConsentStatus.REQUIRED) initializeAds()
        }, { })
    }

    fun initializeAds() {
        try {
            MobileAds.initialize(activity.applicationContext)
        } catch (e: NullPointerException) {
            e.localizedMessage
        }
    }

    fun loadConsentForm(showForm: Boolean) {
        UserMessagingPlatform.loadConsentForm(activity, ConsentFormLoadListener(this, showForm), { })
    }

    // The inline version of the job ConsentFormLoadListener does in full; kept, no longer called.
    private fun loadConsentFormInline(canRequestAds: Boolean) {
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
