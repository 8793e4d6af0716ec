// Stand-in for Google Play Billing's BillingClient (no registry here serves the library). It answers
// unpaid: setup succeeds, subscriptions and product details count as supported, no purchase and no
// product is ever found, and launching a purchase flow delivers no purchase. Callbacks run on the
// main looper. Only a test's own call may hand in products or purchases (the test hooks below).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    /** Test hook: product details that queryProductDetailsAsync answers with (none unless a test adds some). */
    public static final List<ProductDetails> testProductDetails = new ArrayList<>();
    /** Test hook: purchases that queryPurchasesAsync answers with (none unless a test adds some). */
    public static final List<Purchase> testPurchases = new ArrayList<>();
    private static PurchasesUpdatedListener lastListener;

    /** Test hook: hands purchases to the listener of the last client built, as the store does after a purchase. */
    public static void testPurchasesUpdated(List<Purchase> purchases) {
        lastListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), purchases);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        lastListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** "subscriptions" and "fff" (product details) are supported. */
    public BillingResult isFeatureSupported(String feature) {
        boolean supported = "subscriptions".equals(feature) || "fff".equals(feature);
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** Answers with the test's product details whose id was asked for; with none, the item is unavailable. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : testProductDetails) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (product.productId.equals(details.getProductId())) found.add(details);
            }
        }
        int code = found.isEmpty() ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.OK;
        handler.post(() -> responseListener.onProductDetailsResponse(result(code), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.productType, responseListener);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(testPurchases);
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /** No store to buy from: the flow can't open, and the app's listener gets that result with no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult unavailable = result(BillingResponseCode.BILLING_UNAVAILABLE);
        if (listener != null) handler.post(() -> listener.onPurchasesUpdated(unavailable, null));
        return unavailable;
    }
}
