/*
 * Shows the settings screen as a vertical layout, with an ad container on top and a frame holding
 * SettingsFragment below. On each resume and configuration change, it loads a native ad into the
 * container and applies immersive fullscreen flags if the fullscreenmode preference allows. The ad
 * manager's native ad is destroyed with the activity.
 */
package com.daldalix.daldalix

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.preference.PreferenceManager

class SettingsActivity : AppCompatActivity() {
    private lateinit var adViewLayout : CoordinatorLayout
    private val adManager = AdManager()
    private fun applyAdAndFullscreen() {
        // The no-ads flag is true only when the isSubscribedToNoAds extra equals "true"; a missing
        // extra gives false.
        adManager.loadAd(
            this, adViewLayout, getString(R.string.ad_unit_settings_native),
            intent.getStringExtra("isSubscribedToNoAds") != null
                && intent.getStringExtra("isSubscribedToNoAds") == "true"
        )
        // When the preference is unset, fullscreen is on except on Chromebooks.
        if (PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
                .getBoolean("fullscreenmode", !DaldaLix.isChromebook())
        ) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the views created afterwards use it.
        setTheme(R.style.Theme_DaldaLix)
        super.onCreate(savedInstanceState)
        window.allowEnterTransitionOverlap = true
        val layout = LinearLayoutCompat(this, null).apply {
            orientation = LinearLayoutCompat.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
        }
        adViewLayout = CoordinatorLayout(this, null).apply {
            id = R.id.prefsAdIdLayout
            layoutParams = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
            ).also { it.gravity = Gravity.CENTER_HORIZONTAL }
        }
        // Index 0 keeps the ad container above the settings frame, which is added at index 1.
        layout.addView(adViewLayout, 0)
        val prefsView = FrameLayout(this).also {
            it.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            it.id = R.id.prefsViewId
        }
        // After recreation, the fragment manager restores the existing SettingsFragment, so a new
        // one is added only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().also {
                it.replace(prefsView.id, SettingsFragment())
                it.commit()
            }
        }
        layout.addView(prefsView, 1)
        setContentView(layout)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyAdAndFullscreen()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's home button acts like Back.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        applyAdAndFullscreen()
    }

    override fun onDestroy() {
        // Releases the native ad before the activity is torn down.
        this.adManager.destroyNativeAd()
        super.onDestroy()
    }
}
