/*
 * Application class that sets the night mode from preferences before its base context is attached,
 * then in onCreate configures ad test devices and records whether the UI starts in night mode. The
 * theme preference "prefsTheme" maps to an AppCompatDelegate night mode for the whole process.
 * currentScript is assigned outside this class, and isSubscribedToNoAds reads it only after
 * checking that it is set. usesContentResolver reports whether the media documents provider is
 * installed.
 */
package com.daldalix.daldalix

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import kotlin.jvm.JvmStatic

class DaldaLixApplication : Application() {

  lateinit var currentScript: Script

  /** the verified no-ads state that the main activity holds; false until it has verified a purchase */
  fun isSubscribedToNoAds(): Boolean {
    // Returns false instead of throwing when currentScript has not been assigned yet.
    return ::currentScript.isInitialized && currentScript.activity.isSubscribedToNoAds
  }

  fun usesContentResolver(): Boolean {
    return hasMediaDocumentsProvider()
  }

  companion object {
    /**reflects darkness of current UI mode*/
    @JvmField
    var darkMode = false
    @Synchronized
    fun releaseResources() {

    }

    @Synchronized
    fun applyTheme(c: Context) {
      // "dark" maps to MODE_NIGHT_YES and "light" to MODE_NIGHT_NO. Any other value, including the
      // "system" default, maps to AUTO_BATTERY below API 28 and FOLLOW_SYSTEM from API 28 on.
      val theme = PreferenceManager.getDefaultSharedPreferences(c)
        .getString("prefsTheme", "system")
      val themeConstant: Int
      when (theme) {
        "dark" -> {
          themeConstant = AppCompatDelegate.MODE_NIGHT_YES
        }
        "light" -> {
          themeConstant = AppCompatDelegate.MODE_NIGHT_NO
        }
        else -> {
          themeConstant = when(Build.VERSION.SDK_INT) {
            in Build.VERSION_CODES.BASE until Build.VERSION_CODES.P ->
              AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
          }
        }
      }
      // Sets the process-wide default night mode, which applies to activities created afterwards.
      AppCompatDelegate.setDefaultNightMode(themeConstant)

    }

    @JvmStatic
    /**
     * Stop animating view
     *
     * @param view the view
     */
    @Synchronized
    fun stopAnimation(view: View?) {
          releaseResources()
    }


  }

  override fun onCreate() {
    super.onCreate()
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // On API 34 and later this marks the code cache directory read-only, and the result of the
      // call is not checked.
      codeCacheDir.setReadOnly()
    }
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    /**
     * add mobile ads
     */
    try {
      // IDs come from the test_device_ids array resource. Only a NullPointerException is caught
      // and logged here; any other exception propagates out of onCreate.
      val testIds = resources.getStringArray(R.array.test_device_ids)
      val testDeviceIds = ArrayList<String>(testIds.toList())
      MobileAds.setRequestConfiguration(
      RequestConfiguration.Builder().apply {
        setTestDeviceIds(testDeviceIds)
      }.build()
      )
    } catch( e: NullPointerException) {
      Log.e("DaldaLix", e.localizedMessage, e)
    }

    // The mask isolates the night bits of uiMode, so darkMode is true only for UI_MODE_NIGHT_YES.
    // It is set once here, when the application is created.
    val currentNightMode = resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK
    darkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES

  }

  override fun attachBaseContext(base: Context) {
    // attachBaseContext runs before onCreate, so the night mode is already set before any activity
    // is created.
    applyTheme(base)
    super.attachBaseContext(base)
  }

  fun hasMediaDocumentsProvider(): Boolean {
    val intent = Intent(DocumentsContract.PROVIDER_INTERFACE)
    // The int-flags overload on every SDK: deprecated from API 33, but the ResolveInfoFlags one is not
    // served by every host (Robolectric throws for it).
    @Suppress("DEPRECATION")
    val providers =
        packageManager.queryIntentContentProviders(intent, 0)
    for (q in 0 until providers.size) {
      if( providers[q] != null) {
        if (providers[q].providerInfo != null) {
          val uri = Uri.parse("content://${providers[q].providerInfo.authority}")
          if (uri.authority == "com.android.providers.media.documents")
            return true
        }
      }
    }
    return false
  }

}
