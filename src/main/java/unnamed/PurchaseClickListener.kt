package unnamed

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.daldalix.daldalix.DaldaLix

class PurchaseClickListener(
    val alert: AlertDialog,
    val app: DaldaLix,
    val productDetails: ProductDetails,
    val offerDetails: ProductDetails.SubscriptionOfferDetails) : View.OnClickListener {
    override fun onClick(view: View) {
        alert.dismiss()
        app.setWaitScreen(true)
        // The billing flow starts only when the client is ready. A null billingClient skips it, but the
        // purchase is still flagged as in progress.
        if (app.billingClient?.isReady == true) {
            val productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                    setProductDetails(productDetails)
                    // The offer token picks which offer of this subscription product is bought.
                    setOfferToken(offerDetails.offerToken)
                }.build()
            val launchBillingParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productDetailsParams))
            app.billingClient!!.launchBillingFlow(
                app,
                launchBillingParams.build())
        }
    }
}
