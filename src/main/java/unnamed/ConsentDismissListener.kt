package unnamed

import com.daldalix.daldalix.GDPRManager
import com.google.android.ump.ConsentForm

class ConsentDismissListener (private val gdprManager: GDPRManager) : ConsentForm.OnConsentFormDismissedListener {
    override fun a() {
        gdprManager.consentInformation.a()
        val consentStatus = gdprManager.consentInformation.a()
        // Ads are initialised only when the status read here is 3. The form is reloaded either
        // way.
        if (consentStatus == 3) {
            gdprManager.consentInformation.a()
            gdprManager.initializeAds()
        }

        gdprManager.loadConsentForm(false)
    }
}
