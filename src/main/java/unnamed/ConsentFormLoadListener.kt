package unnamed

import com.daldalix.daldalix.GDPRManager
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

// Stores the loaded consent form and shows it when asked to or when consent is required.
class ConsentFormLoadListener(private val gdprManager: GDPRManager, private val showForm: Boolean): UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) { // GDPR
        val consentInformation = gdprManager.consentInformation
        gdprManager.consentForm = consentForm
        // Without showForm, the form is shown only when the status is REQUIRED. Either way it
        // stays stored on the manager.
        if (showForm || consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            consentForm.show(gdprManager.activity, ConsentDismissListener(gdprManager))
        }
    }
}
