// Stand-in for UMP's ConsentInformation (no registry here serves the SDK): the consent info update
// always succeeds, and the status is NOT_REQUIRED unless a test sets testConsentStatus.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** Test hook: the consent status every caller reads. */
    public static int testConsentStatus = ConsentStatus.NOT_REQUIRED;
    private boolean updated;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return testConsentStatus;
    }

    public boolean isConsentFormAvailable() {
        return updated;
    }
}
