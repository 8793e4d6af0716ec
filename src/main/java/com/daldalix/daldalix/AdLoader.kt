package com.daldalix.daldalix

import android.animation.LayoutTransition
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

/**
 * Builds banner ads sized to the current screen for a CoordinatorLayout host.
 */
object AdLoader {
    /**
     * Replaces any AdView already in adLayout with a new one and returns it; when noAds is true
     * the new view is hidden along with adLayout and no ad is requested.
     */
    fun addBannerAd(
        context: Context,
        adLayout: CoordinatorLayout,
        stringID: String,
        noAds: Boolean
    ): AdView {
        // Make sure we delete the ad banner if it already exists
        for (i in 0..adLayout.childCount) {
            // The range includes childCount; getChildAt returns null there, so the check simply
            // fails for that index.
            if (adLayout.getChildAt(i) is AdView) {
                val adView = adLayout.getChildAt(i) as AdView
                adView.pause()
                adLayout.removeViewAt(i)
            }
        }

        // Animates the view added at the end of this method.
        adLayout.layoutTransition = LayoutTransition()
        val adView = AdView(context)

        if (!noAds) {
            // Real ads
            // Register the test devices before requesting ads
            val builder = RequestConfiguration.Builder()
            val array = context.resources.getStringArray(R.array.test_device_ids)
            val testDeviceIdList = listOf(*array)
            // Replaces any earlier list, so only the ids from the resource array are registered.
            builder.setTestDeviceIds(testDeviceIdList)
            val requestConfiguration = builder.build()
            MobileAds.setRequestConfiguration(requestConfiguration)

            // Get the screen width so we can draw a banner ad to properly fit on
            // the screen no matter the resolution. In DP.
            val displayMetrics = DisplayMetrics()
            if(Build.VERSION.SDK_INT >= 30){
                displayMetrics.setTo(context.resources.displayMetrics)
            }else{
                @Suppress("DEPRECATION")
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
            }
            // Screen width in dp, e.g. 1080 px at density 2.625 gives 411.
            val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()

            // Scale the ad size based on the screen width
            val adWidth: Int = if (screenWidthDp > 765) {
                // HUGE (Large tablets, etc)
                765
            } else {
                // NORMAL
                screenWidthDp
            }
            adView.adUnitId = stringID

            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            layoutParams.addRule(RelativeLayout.RIGHT_OF)
            adView.layoutParams = layoutParams

            // obtain the context passed in by the caller
            val activityContext = if (context.applicationContext != null) context.applicationContext else context
            val resources: Resources? = activityContext.resources
            val appDisplayMetrics: DisplayMetrics? = resources?.displayMetrics
            // Device height in density pixels, or -1 if it is unknown
            val deviceHeightDp = if (resources != null && appDisplayMetrics != null && resources.configuration != null) {
                Math.round(appDisplayMetrics.heightPixels / appDisplayMetrics.density)
            } else {
                -1
            }

            val adSize: AdSize
            // An unknown height falls back to AdSize.INVALID instead of a computed size.
            if (deviceHeightDp == -1) {
                adSize = AdSize.INVALID
            } else {
                // Determine the maximum length of the banner height
                // which can be no more than 90 density pixels in height
                // and roughly 15% of the device height.
                val maxHeight = Math.min(90, Math.round(deviceHeightDp * 0.15f))

                // The preferred height depends on the available width
                val adHeight = if (adWidth > 655) {
                    Math.round(adWidth / 728.0f * 90.0f)
                } else if (adWidth > 632) {
                    81
                } else if (adWidth > 526) {
                    Math.round(adWidth / 468.0f * 60.0f)
                } else if (adWidth > 432) {
                    68
                } else {
                    // E.g. 411 dp wide gives round(411 / 320 * 50) = 64.
                    Math.round(adWidth / 320.0f * 50.0f)
                }

                // Do not allow the final height to be less than 50, which allows it to
                // be displayed on even the smallest of phone screens in landscape.
                adSize = AdSize(adWidth, Math.max(Math.min(adHeight, maxHeight), 50))
            }

            adView.setAdSize(adSize)

            adView.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } else {
            // No ads
            adView.visibility = View.GONE
            adView.pause()
            adLayout.visibility = View.GONE
        }
        // Added in both branches, so the returned view is always a child of adLayout.
        adLayout.addView(adView)
        return adView

    }
}
