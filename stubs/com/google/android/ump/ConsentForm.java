// Stand-in for UMP's ConsentForm (no registry here serves the SDK): there is no consent page to show,
// so showing the form dismisses it at once, as if the user had answered it: the status becomes OBTAINED.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation.testConsentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
