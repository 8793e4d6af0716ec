/*
 * Finishes billing client setup for the activity. Once the client is connected and ready, it
 * queries existing subscription purchases, refreshes the sidebar, options menu and editor fragment
 * from the activity's no-ads flag, and clears the wait screen. If the billing service disconnects,
 * it clears the wait screen, sets the no-ads override and rebuilds the menu.
 */
package com.daldalix.daldalix

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import unnamed.PurchaseQueryListener

class BillingSetupListener(private val activity: DaldaLix): BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
        val brc = activity.billingClient

        if(brc != null) {
            // Nothing below runs unless the client is ready and setup returned OK, so a failed
            // setup leaves the wait screen unchanged here.
            if((brc.isReady) && (result.responseCode == BillingClient.BillingResponseCode.OK)) {
                //query past purchases
                if (brc.isFeatureSupported("fff").responseCode != BillingClient.BillingResponseCode.OK) {
                    brc.queryPurchasesAsync(BillingClient.ProductType.SUBS, PurchaseQueryListener(activity, 0))
                } else {
                    val spqParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                    brc.queryPurchasesAsync(spqParams, PurchaseQueryListener(activity, 1))
                }
                activity.setSidebarStuff()
                // The menu is rebuilt whenever the user is subscribed, but when they are not
                // subscribed only for a Brazil locale.
                if(!activity.isSubscribedToNoAds) {
                    if (DaldaLix.isBrazilLocale(activity)) {
                        activity.invalidateOptionsMenu()
                    }
                } else {
                    activity.invalidateOptionsMenu()
                }

                val sef = activity.scriptEditFragment
                if(sef!=null){
                    sef.setSubscribedToNoAds(activity.isSubscribedToNoAds)
                }

                activity.setWaitScreen(false)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        //turn off indefinite progress bar if applicable
        activity.setWaitScreen(false)
        //billing client not available
        activity.noAdsOverride = true
        activity.invalidateOptionsMenu()
    }
}
