package unnamed

import android.os.RemoteException
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.daldalix.daldalix.AdManager
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.internal.ads.zzbsx

class NativeAdLoadedListener(private val adManager : AdManager, private val activity: AppCompatActivity,
                             private val adView : NativeAdView, private val root : CoordinatorLayout)
    : NativeAd.OnNativeAdLoadedListener {

    override fun a(nativeAd: zzbsx) {
        // Called when the native ad has loaded.
        try {
            // A true result returns immediately, so the previous ad stays shown and this one is
            // never displayed. A RemoteException lets loading continue.
            if (adManager.adLoader.c.g()) return
        } catch (e : RemoteException) {
            // Carry on as if the check returned false
        }

        // Release the ad shown before.
        if (adManager.nativeAd != null) adManager.nativeAd?.a()

        // Without an application context, a() is called on the new ad and nothing is displayed.
        if (activity.applicationContext == null) {
            nativeAd.a()
        } else {
            val binding = adManager.nativeAdBinding

            binding.headline.text = nativeAd.f()
            adView.headlineView = binding.headline
            // Blank or whitespace-only text counts as absent and hides the field. A view is
            // registered on adView only when it is shown.
            if (nativeAd.d() != null && nativeAd.d()?.trim() != "") {
                binding.body.visibility = View.VISIBLE
                binding.body.text = nativeAd.d()
                adView.bodyView = binding.body
            } else {
                binding.body.visibility = View.GONE
            }

            // Only null is checked here, so an empty string still shows the button with no text.
            if (nativeAd.e() == null) {
                binding.callToAction.visibility = View.GONE
            } else {
                binding.callToAction.visibility = View.VISIBLE
                binding.callToAction.text = nativeAd.e()
                adView.callToActionView = binding.callToAction
            }

            val icon = nativeAd.c
            if (icon == null) {
                binding.icon.visibility = View.GONE
            } else {
                binding.icon.setImageDrawable(icon.b)
                binding.icon.visibility = View.VISIBLE
                adView.iconView = binding.icon
            }

            if (nativeAd.g() != null && nativeAd.g()?.trim() != "") {
                binding.price.visibility = View.VISIBLE
                binding.price.text = nativeAd.g()
                adView.priceView = binding.price
            } else {
                binding.price.visibility = View.GONE
            }

            if (nativeAd.i() != null && nativeAd.i()?.trim() != "") {
                binding.store.visibility = View.VISIBLE
                binding.store.text = nativeAd.i()
                adView.storeView = binding.store
            } else {
                binding.store.visibility = View.GONE
            }

            if (nativeAd.h() == null) {
                binding.starRating.visibility = View.GONE
            } else {
                // The rating bar takes a Float, so the value is converted.
                binding.starRating.rating = nativeAd.h()!!.toFloat()
                binding.starRating.visibility = View.VISIBLE
                adView.starRatingView = binding.starRating
            }

            if (nativeAd.c() != null && nativeAd.c()?.trim() != "") {
                binding.advertiser.text = nativeAd.c()
                binding.advertiser.visibility = View.VISIBLE
                adView.advertiserView = binding.advertiser
            } else {
                binding.advertiser.visibility = View.GONE
            }

            // Assign native ad object to the native view.
            adView.mediaView = null

            adView.setNativeAd(nativeAd)
            binding.adContainer.visibility = View.VISIBLE

            // The time is stamped only when an ad is actually shown.
            adManager.lastLoadTime = System.currentTimeMillis()

            // Clearing root first lets the same adView be added again on a later load. Otherwise
            // addView would throw because the view already has a parent.
            root.removeAllViews()
            root.addView(adView)

            // Kept so the next load can release it before showing a replacement.
            adManager.nativeAd = nativeAd
        }
    }
}
