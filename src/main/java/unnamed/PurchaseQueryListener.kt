/*
 * Handles a purchases query result. When the response code is OK, each purchase whose signature
 * verifies is kept and, if not yet acknowledged, acknowledged. Three subscription product ids are
 * then looked up among the kept purchases to set isSubscribedToNoAds and count the active ones,
 * with a warning when more than one is active. Both kinds follow the same steps and differ only in
 * that kind 0 formats the first product id of each purchase while other kinds format every one.
 * With a non-OK response nothing is verified or acknowledged, and the lookups run over an empty
 * list.
 */
package unnamed

import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.R
import java.util.Date
import org.json.JSONObject

// Checks the returned subscriptions and updates the no-ads state.
class PurchaseQueryListener(val dscpt: DaldaLix, val kind: Int) : PurchasesResponseListener {

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
        when (kind) {
            0     -> {
                // Only purchases whose signatures verify go in here, and every subscription lookup
                // below reads this list rather than purchases, so a purchase with a bad signature
                // counts as absent.
                val verifiedPurchases = mutableListOf<Purchase>()
                //response code 0 = OK
                if (result.responseCode == 0) {
                    for (purchase in purchases) {
                        if (!dscpt.verifyPurchaseSignature(purchase.originalJson, purchase.signature)) {
                            // A failed check is logged and skipped, not thrown, so the remaining
                            // purchases are still handled.
                            Log.e("DaldaLix", "Got a purchase: ${purchase.orderId}; but signature is bad. Skipping.")
                            continue
                        }
                        // Added before the acknowledgement step, so a verified but unacknowledged
                        // purchase still counts toward the status below.
                        verifiedPurchases.add(purchase)
                        dscpt.getString(R.string.purchase_sub_found)
                        // products[0] throws IndexOutOfBoundsException if a purchase lists no
                        // product ids.
                        String.format(dscpt.getString(R.string.purchase_id), purchase.products[0])
                        String.format(dscpt.getString(R.string.order_id), purchase.orderId)
                        // Overwritten on each pass, so orderId ends as the last verified
                        // purchase's order id.
                        dscpt.orderId = purchase.orderId
                        val purchaseData = JSONObject(purchase.originalJson)  //retrieve the org.json.JSONObject
                        // optLong gives 0 when purchaseTime is missing or not a number, so the
                        // date then lands on the epoch.
                        val purchaseDate = Date(purchaseData.optLong("purchaseTime"))
                        String.format(dscpt.getString(R.string.purchase_date), purchaseDate.toString())
                        String.format(dscpt.getString(R.string.purchase_state), purchase.purchaseState)
                        if (!purchase.isAcknowledged) {
                            //not acknowledged yet, so do it
                            String.format(dscpt.getString(R.string.purchase_not_yet_acknowledged), purchase.orderId)
                            // Each verified purchase not yet acknowledged gets one
                            // acknowledgePurchase call per query response.
                            dscpt.acknowledgePurchase(purchase)
                        } else {
                            String.format(dscpt.getString(R.string.purchase_acknowledged), purchase.orderId)
                        }
                    }
                }
                // The three ids are checked in a fixed order: basic, then monthly, then yearly.
                var purchase = DaldaLix.findPurchaseBySku("ds_no_ads_basic_sub", verifiedPurchases)
                var subs: Int
                if (purchase != null) {
                    // Basic sets the flag outright, true only in purchaseState 1; the two later
                    // ids can only turn it on, never off.
                    dscpt.isSubscribedToNoAds = purchase.purchaseState == 1
                    //set # of subs found
                    subs = if (purchase.purchaseState == 1) 1 else 0
                } else {
                    dscpt.getString(R.string.no_basic_sub_found)
                    // With no basic purchase the flag starts false, so only the later ids can set
                    // it.
                    dscpt.isSubscribedToNoAds = false
                    subs = 0
                }
                purchase = DaldaLix.findPurchaseBySku("ds_no_ads_month_sub_4", verifiedPurchases)
                if (purchase != null) {
                    if (!dscpt.isSubscribedToNoAds) //set status if not already set by basic (clause prevents downgrade)
                    {
                        dscpt.isSubscribedToNoAds = purchase.purchaseState == 1
                    }
                    // Each id in state 1 adds one, so subs runs from 0 to 3. For example, basic in
                    // state 2 and monthly in state 1 gives the flag true and subs 1, while basic
                    // and yearly both in state 1 give subs 2 and the warning.
                    subs += if (purchase.purchaseState == 1) 1 else 0
                } else {
                    dscpt.getString(R.string.no_monthly_legacy_sub_found)
                }
                purchase = DaldaLix.findPurchaseBySku("ds_no_ads_year_sub_2", verifiedPurchases)
                if (purchase != null) {
                    if (!dscpt.isSubscribedToNoAds) //set status (clause prevents downgrade)
                    {
                        dscpt.isSubscribedToNoAds = purchase.purchaseState == 1
                    }
                    subs += if (purchase.purchaseState == 1) 1 else 0
                } else {
                    dscpt.getString(R.string.no_yearly_legacy_sub_found)
                }
                // Only more than one active id warns, and the no-ads flag is already decided by
                // then.
                if (subs > 1) {
                    dscpt.alert(dscpt.getString(R.string.warning_too_many_subscriptions))
                }
            }
            else  -> {
                // Same steps as kind 0, apart from how product ids are formatted.
                val verifiedPurchases = mutableListOf<Purchase>()
                //response code 0 = OK
                if (result.responseCode == 0) {
                    for (purchase in purchases) {
                        if (!dscpt.verifyPurchaseSignature(purchase.originalJson, purchase.signature)) {
                            Log.e("DaldaLix", "Got a purchase: ${purchase.orderId}; but signature is bad. Skipping.")
                            continue
                        }
                        verifiedPurchases.add(purchase)
                        dscpt.getString(R.string.purchase_sub_found)
                        // Unlike kind 0, formats every product id, so a purchase with none passes
                        // through here without throwing.
                        for (purchase_id in purchase.products) {
                            String.format(dscpt.getString(R.string.purchase_id), purchase_id)
                        }
                        String.format(dscpt.getString(R.string.order_id), purchase.orderId)
                        // As in kind 0, orderId ends as the last verified purchase's id.
                        dscpt.orderId = purchase.orderId
                        val purchaseData = JSONObject(purchase.originalJson) //retrieve the org.json.JSONObject
                        val purchaseDate = Date(purchaseData.optLong("purchaseTime"))
                        String.format(dscpt.getString(R.string.purchase_date), purchaseDate.toString())
                        String.format(dscpt.getString(R.string.purchase_state), purchase.purchaseState)
                        if (!purchase.isAcknowledged) {
                            //not acknowledged yet, so do it
                            String.format(dscpt.getString(R.string.purchase_not_yet_acknowledged), purchase.orderId)
                            dscpt.acknowledgePurchase(purchase)
                        } else {
                            String.format(dscpt.getString(R.string.purchase_acknowledged), purchase.orderId)
                        }
                    }
                }
                var purchase = DaldaLix.findPurchaseBySku("ds_no_ads_basic_sub", verifiedPurchases)
                var subs: Int
                if (purchase != null) {
                    dscpt.isSubscribedToNoAds = purchase.purchaseState == 1
                    //set # of subs found
                    if (purchase.purchaseState == 1) {
                        // Same count as kind 0, written as an if: state 1 gives 1 and anything
                        // else gives 0.
                        subs = 1
                    } else {
                        subs = 0
                    }
                } else {
                    dscpt.getString(R.string.no_basic_sub_found)
                    // The flag starts false without basic, leaving the later ids to decide it.
                    dscpt.isSubscribedToNoAds = false
                    subs = 0
                }
                purchase = DaldaLix.findPurchaseBySku("ds_no_ads_month_sub_4", verifiedPurchases)
                if (purchase != null) {
                    if (!dscpt.isSubscribedToNoAds) { //set status if not already set by basic (clause prevents downgrade)
                        dscpt.isSubscribedToNoAds = purchase.purchaseState == 1
                    }
                    subs += if (purchase.purchaseState == 1) 1 else 0
                } else {
                    dscpt.getString(R.string.no_monthly_legacy_sub_found)
                }
                purchase = DaldaLix.findPurchaseBySku("ds_no_ads_year_sub_2", verifiedPurchases)
                if (purchase != null) {
                    if (!dscpt.isSubscribedToNoAds) { //set status (clause prevents downgrade)
                        dscpt.isSubscribedToNoAds = purchase.purchaseState == 1
                    }
                    subs += if (purchase.purchaseState == 1) 1 else 0
                } else {
                    dscpt.getString(R.string.no_yearly_legacy_sub_found)
                }
                if (subs > 1) {
                    dscpt.alert(dscpt.getString(R.string.warning_too_many_subscriptions))
                }
            }
        }
    }
}
