/*
 * Loads a native ad into a container on an activity, at most once per 60-second window, and only
 * when consent is not REQUIRED. loadAd decides whether to inflate a fresh binding, whether to
 * request, or whether to hide and tear down the current ad. On a failed load, it swaps a random
 * notice message into the container. lastLoadTime drives the window, and resetting it to 0 makes
 * the next call load at once.
 */
package com.daldalix.daldalix

import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.daldalix.daldalix.databinding.NativeAdBinding
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.ump.ConsentInformation
import java.util.Random
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.ActionClickListener
import unnamed.NativeAdLoadedListener

class AdManager {
    /**
     * Destroyed before each new request, on load failure, on clearing, and by destroyNativeAd.
     */
    var nativeAd: NativeAd? = null
    lateinit var adLoader: AdLoader
    /**
     * Epoch milliseconds compared with System.currentTimeMillis(); at 0 the gap is always over
     * 60000, so the next non-clearing call loads.
     */
    var lastLoadTime: Long = 0L
    lateinit var nativeAdBinding: NativeAdBinding

    /**
     * With clearAds true, nothing loads and the shown ad is hidden; with false, a request is made
     * only once the window has passed, for example not when lastLoadTime was set 30000 ms ago.
     */
    fun loadAd(
        activity: AppCompatActivity,
        adContainer: CoordinatorLayout,
        adUnitId: String,
        clearAds: Boolean
    ) {

        // Only a call that loads gets a new view; otherwise the binding stays on the view last
        // shown, so setVisibility and the clearing branch act on it.
        if (!::nativeAdBinding.isInitialized || (!clearAds && (System.currentTimeMillis() - lastLoadTime) > 60000L))
            nativeAdBinding = NativeAdBinding.inflate(activity.layoutInflater)



        val adView = nativeAdBinding.root


        if (!clearAds) {
            if ((System.currentTimeMillis() - lastLoadTime) > 60000L) {
                val gdpr = GDPRManager(activity)
                gdpr.requestConsentUpdate()

                // Any status except REQUIRED lets the request go ahead; with REQUIRED the call
                // ends without loading or changing the view.
                if (gdpr.consentInformation.consentStatus != ConsentInformation.ConsentStatus.REQUIRED) {
                    nativeAd?.destroy()

                    // The loaded-ad callback receives this manager, the activity, the freshly
                    // inflated view and the container.
                    val builder = AdLoader.Builder(activity, adUnitId).apply {
                        //forNativeAd
                        forNativeAd(NativeAdLoadedListener(this@AdManager, activity, adView, adContainer))

                        //withAdListener
                        withAdListener(object : AdListener() {

                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                Log.e("DaldaLix", "Failed to load native ad with error $adError")

                                nativeAd?.destroy()

                                // Random().nextInt(array.size) picks an index from 0 to size-1 and
                                // needs at least one entry in notice_messages.
                                val array = activity.resources.getStringArray(R.array.notice_messages)
                                val randomNotice = Random()
                                    .nextInt(array.size)

                                val adErrorReason = TextView(activity).apply {
                                    //Set content
                                    text = array[randomNotice]

                                    //Set layout
                                    layoutParams = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                            gravity = Gravity.CENTER
                                        }

                                    //Set style
                                    textSize = 16f
                                    typeface = Typeface.DEFAULT_BOLD
                                    gravity = Gravity.CENTER
                                    // Values are pixels in left, top, right, bottom order.
                                    setPadding(4,4,10,10)
                                    //Fallback for old api
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        // The single-argument setTextAppearance exists only from
                                        // API 23; older devices need the Context overload.
                                        setTextAppearance (R.style.Theme_DaldaLix)
                                    } else {
                                        setTextAppearance(activity, R.style.Theme_DaldaLix)
                                    }

                                    //Set listener
                                    if (activity is DaldaLix) {
                                        setOnClickListener(ActionClickListener(0, activity))
                                    }

                                    //Set color
                                    setTextColor(ContextCompat.getColor(activity, android.R.color.white))
                                    setBackgroundColor(ContextCompat.getColor(activity, R.color.DSActionBarColorPrimary))
                                }

                                // Removes everything in the container so the notice is its only
                                // child.
                                adContainer.removeAllViews()
                                adContainer.addView(adErrorReason)
                                // Resetting the time lets the next call retry immediately instead
                                // of waiting out the window.
                                lastLoadTime = 0
                            }
                        })
                        withNativeAdOptions(
                            NativeAdOptions.Builder()
                                .build()
                        )
                    }
                    adLoader = builder.build()
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }
        } else {
            // Acts on the binding last inflated, since clearing never inflates a new one.
            nativeAdBinding.adView.visibility = View.GONE
            nativeAd?.destroy()
            lastLoadTime = 0L
        }
    }

    fun destroyNativeAd() {
        nativeAd?.destroy()
    }

    fun setVisibility(visibility: Int) {
        // MainScope runs on the main dispatcher, so this can be called from any thread; loadAd
        // must have run first or the lateinit binding throws.
        MainScope().launch {
            nativeAdBinding.adView.visibility = visibility
        }
    }

}
