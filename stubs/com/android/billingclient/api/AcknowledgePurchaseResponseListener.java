// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (no registry here serves the library).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
