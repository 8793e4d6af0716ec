/*
 * Fills the shared native ad layout when an ad arrives, then swaps the ad view into the root
 * layout. Each optional asset is shown and registered on the NativeAdView when present, and hidden
 * otherwise. The previous ad is destroyed before the new one is stored on the AdManager, so the
 * manager holds one live ad at a time. The load time is also recorded there.
 */
package unnamed

import android.os.RemoteException
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.daldalix.daldalix.AdManager
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class NativeAdLoadedListener(private val adManager : AdManager, private val activity: AppCompatActivity,
                             private val adView : NativeAdView, private val root : CoordinatorLayout)
    : NativeAd.OnNativeAdLoadedListener {

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // Called when the native ad has loaded.
        try {
            // While the loader still reports loading, the callback returns before anything is
            // destroyed or shown.
            if (adManager.adLoader.isLoading) return
        } catch (e : RemoteException) {
            // Carry on as if the check returned false
        }

        // Release the ad shown before.
        if (adManager.nativeAd != null) adManager.nativeAd?.destroy()

        // Without an application context, destroy() is called on the new ad and nothing is displayed.
        if (activity.applicationContext == null) {
            nativeAd.destroy()
        } else {
            val binding = adManager.nativeAdBinding

            binding.headline.text = nativeAd.headline
            adView.headlineView = binding.headline
            // Body, price, store and advertiser are hidden when null or only whitespace. Call to
            // action, icon and star rating are checked only for null.
            if (nativeAd.body != null && nativeAd.body?.trim() != "") {
                binding.body.visibility = View.VISIBLE
                binding.body.text = nativeAd.body
                adView.bodyView = binding.body
            } else {
                binding.body.visibility = View.GONE
            }

            if (nativeAd.callToAction == null) {
                binding.callToAction.visibility = View.GONE
            } else {
                binding.callToAction.visibility = View.VISIBLE
                binding.callToAction.text = nativeAd.callToAction
                adView.callToActionView = binding.callToAction
            }

            val icon = nativeAd.icon
            if (icon == null) {
                binding.icon.visibility = View.GONE
            } else {
                binding.icon.setImageDrawable(icon.drawable)
                binding.icon.visibility = View.VISIBLE
                adView.iconView = binding.icon
            }

            if (nativeAd.price != null && nativeAd.price?.trim() != "") {
                binding.price.visibility = View.VISIBLE
                binding.price.text = nativeAd.price
                adView.priceView = binding.price
            } else {
                binding.price.visibility = View.GONE
            }

            if (nativeAd.store != null && nativeAd.store?.trim() != "") {
                binding.store.visibility = View.VISIBLE
                binding.store.text = nativeAd.store
                adView.storeView = binding.store
            } else {
                binding.store.visibility = View.GONE
            }

            if (nativeAd.starRating == null) {
                binding.starRating.visibility = View.GONE
            } else {
                // The star rating is a Double, and the rating bar takes a Float.
                binding.starRating.rating = nativeAd.starRating!!.toFloat()
                binding.starRating.visibility = View.VISIBLE
                adView.starRatingView = binding.starRating
            }

            if (nativeAd.advertiser != null && nativeAd.advertiser?.trim() != "") {
                binding.advertiser.text = nativeAd.advertiser
                binding.advertiser.visibility = View.VISIBLE
                adView.advertiserView = binding.advertiser
            } else {
                binding.advertiser.visibility = View.GONE
            }

            // Assign native ad object to the native view.
            adView.mediaView = null

            // The asset views are assigned to adView before setNativeAd, so they are registered
            // with this ad.
            adView.setNativeAd(nativeAd)
            binding.adContainer.visibility = View.VISIBLE

            adManager.lastLoadTime = System.currentTimeMillis()

            // Any earlier child of the root is removed, so the root holds only this ad view.
            root.removeAllViews()
            root.addView(adView)

            // The ad is stored only on the display path, so the next load can destroy it.
            adManager.nativeAd = nativeAd
        }
    }
}
