// Stand-in for Google Play Billing's BillingClientStateListener (no registry here serves the library).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
