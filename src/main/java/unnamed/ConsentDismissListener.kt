/*
 * When the consent form is dismissed, ads are started only if consent status is OBTAINED. A form
 * is then reloaded with false, whatever the formError argument holds.
 */
package unnamed

import com.daldalix.daldalix.GDPRManager
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

class ConsentDismissListener (private val gdprManager: GDPRManager) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(formError: FormError?) {
        val consentStatus = gdprManager.consentInformation.consentStatus
        if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            gdprManager.initializeAds()
        }

        // This runs on both paths, whether or not consent was obtained.
        gdprManager.loadConsentForm(false)
    }
}
