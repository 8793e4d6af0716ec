/*
 * Runs the main screen, which hosts a two-page pager with a ScriptViewFragment on page 0 and a
 * ScriptEditFragment on page 1, and shares one Script between them through the onLoaded and
 * onEditorLoaded callbacks. The fragments call back into the activity (onScriptUpdated,
 * onLoadOnDeck, onHashNeeded, applySeekPosition) to keep menus, seek bars and unsaved-change
 * prompts in step. The activity also drives the no-ads subscription: onResume creates a
 * BillingClient, purchase results flow into onPurchasesUpdated, which verifies signatures, sets
 * isSubscribedToNoAds and refreshes the options menu and side sheet. onPause ends that connection
 * unless skipBillingRefresh is set, and onSaveInstanceState hands the script text to the
 * preferences so that onCreate can restore and then remove it. Theme preferences, in-app updates,
 * the rating prompt and keyboard shortcuts are handled here as well.
 */
package com.daldalix.daldalix

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.app.SearchManager
import android.content.Intent
import android.content.SearchRecentSuggestionsProvider
import android.provider.SearchRecentSuggestions
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.os.StrictMode
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.daldalix.daldalix.databinding.MainBinding
import com.daldalix.daldalix.databinding.PurchaseitempopupBinding
import com.daldalix.daldalix.databinding.ScripteditviewBinding
import com.daldalix.daldalix.databinding.ScriptviewBinding
import com.daldalix.daldalix.databinding.ToolbarBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.material.textview.MaterialTextView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.mariosangiorgio.ratemyapp.OptionalValue
import com.mariosangiorgio.ratemyapp.PreferencesManager
import com.mariosangiorgio.ratemyapp.RateMyApp
import com.mariosangiorgio.ratemyapp.RateMyAppBuilder
import com.mariosangiorgio.ratemyapp.SharedPreferencesManager
import com.mariosangiorgio.ratemyapp.actions.OpenPlayStoreAction
import com.mariosangiorgio.ratemyapp.actions.ShowDialogAction
import com.mariosangiorgio.ratemyapp.dialogs.DoYouLikeDialog
import com.mariosangiorgio.ratemyapp.dialogs.SorryToHearDialog
import com.mariosangiorgio.ratemyapp.dialogs.WantToRateDialog
import com.mariosangiorgio.ratemyapp.listeners.DoYouLikeDialogListener
import com.mariosangiorgio.ratemyapp.listeners.SorryToHearDialogListener
import com.mariosangiorgio.ratemyapp.listeners.WantToRateDialogListener

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import unnamed.SettingsChangeListener

/**
 * The constructor properties hold the activity's shared state. script is the document both pager
 * fragments work on. scrollFraction is the last fraction that applySeekPosition accepted.
 * isSubscribedToNoAds is set by onPurchasesUpdated. skipBillingRefresh, when true, makes the next
 * onPause keep the billing client and the next onResume return early. noAdsOverride hides the
 * no-ads menu item.
 */
@Parcelize
class DaldaLix(var script: Script? = null,
                var scrollFraction: Double = 0.0,
                override var isSubscribedToNoAds: Boolean = false,
                var skipBillingRefresh: Boolean = false,
                var noAdsOverride: Boolean = false): AppCompatActivity(), ScriptViewFragment.OnLoadedListener,
                                        ScriptEditFragment.OnLoadedListener, ScriptViewFragment.OnUpdatedScriptListener,
                                        ScriptViewFragment.OnLoadOnDeckListener, ScriptEditFragment.OnNewIntentCameInListener,
                                        ScriptEditFragment.OnHashNeededListener, ScriptEditFragment.OnIsSubscribedToNoAdsListener,
                                        PurchasesUpdatedListener, Parcelable {
    /**
     * Both fragment references stay null until the pager fragments report in through
     * onEditorLoaded and onLoaded, or until onResume finds them. Many methods below test these for
     * null before acting.
     */
    var scriptEditFragment: ScriptEditFragment? = null
    var scriptViewFragment: ScriptViewFragment? = null
    /**
     * Assigned in onCreate from the default shared preferences. It is read by the theme, seek-bar
     * and restore logic.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Kept in a field because SharedPreferences holds registered change listeners only weakly. A
     * listener that nothing else references can be collected and stop firing.
     */
    private lateinit var settingsChangeListener: SettingsChangeListener

    /**
     * Only startFlexibleUpdateInline assigns this. The snackbar methods unregister it inside their
     * try blocks, so if it was never assigned, the access throws and is logged after the snackbar
     * is already shown.
     */
    lateinit var installStateUpdatedListener: InstallStateUpdatedListener
    /**
     * Created in onCreate. onResume and the update snackbars use it afterwards.
     */
    lateinit var appUpdateManager: AppUpdateManager
    /**
     * Created in onResume and set back to null in onPause and onDestroy. While it is null, the
     * remove-ads drawer entry only closes the side sheet.
     */
    var billingClient: BillingClient? = null

    /**
     * Filled in when an acknowledgement succeeds, or by startBillingConnectionInline from the
     * first matching purchase. It is passed on to AboutActivity.
     */
    var orderId: String? = null
    private lateinit var drawer: LinearLayoutCompat
    lateinit var mainBinding: MainBinding
    private lateinit var toolbarBinding: ToolbarBinding
    /**
     * Inflated once in onCreate. Its root becomes the content of every remove-ads dialog that
     * showRemoveAdsDialog builds.
     */
    lateinit var purchaseitempopupBinding: PurchaseitempopupBinding
    /**
     * Created on the first onResume only, so the consent update is requested once per activity
     * instance.
     */
    private var gdprManager: GDPRManager? = null

    /**
     * Passes the subscription flag as the string "true" or "false" together with the order id. It
     * clears the edit fragment's saveOnPause before leaving and uses a scene transition on SDK 32
     * and above.
     */
    fun startAboutActivity() {
        val intent = Intent(this, AboutActivity::class.java)
        intent.component = ComponentName(this, AboutActivity::class.java)
        intent.putExtra("isSubscribedToNoAds", this.isSubscribedToNoAds.toString())
        intent.putExtra("orderId", this.orderId)
        // Set before startActivity, so the edit fragment already sees the flag when it pauses as
        // the new activity comes up.
        this.scriptEditFragment?.saveOnPause = false
        if (Build.VERSION.SDK_INT >= 32) {
            val options = ActivityOptions.makeSceneTransitionAnimation(this)
            startActivity(intent, options.toBundle())
        } else
            startActivity(intent)
    }

    fun startSettingsActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        intent.component = ComponentName(this, SettingsActivity::class.java)
        intent.putExtra("isSubscribedToNoAds", this.isSubscribedToNoAds.toString())
        // The threshold here is strictly above 32, while startAboutActivity uses 32 and above. On
        // SDK 32 exactly, Settings opens without the scene transition.
        if (Build.VERSION.SDK_INT > 32) {
            val options = ActivityOptions.makeSceneTransitionAnimation(this)
            startActivity(intent, options.toBundle())
        } else
            startActivity(intent)
    }

    /**
     * Shows an indefinite snackbar whose action finishes the flexible update, recolours its text
     * and action white on the floating-button colour, and then unregisters the install listener so
     * that later install states do not show it again.
     */
    fun showUpdateDownloadedSnackbar() {
        try {
            val snackbar = Snackbar.make(
                mainBinding.root,
                getString(R.string.update_download_successful),
                Snackbar.LENGTH_INDEFINITE
            )

            try {
                // Relies on the Material snackbar layout having a SnackbarContentLayout as child
                // 0. If either cast fails, the inner catch logs it and the snackbar is not shown.
                val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
                val textView = (snackbarLayout.getChildAt(0) as SnackbarContentLayout).messageView
                textView.setTextColor(Color.WHITE)

                snackbarLayout.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.floating_action_button))

                val actionText = getString(R.string.update_restart_button)
                // completeUpdate asks Play Core to install the downloaded flexible update, which
                // restarts the app.
                snackbar.setAction(actionText) { appUpdateManager.completeUpdate() }
                // The action view is fetched after setAction, so the colour is applied to the
                // button that setAction configured.
                val snackbarActionTextView =
                    (snackbarLayout.getChildAt(0) as SnackbarContentLayout).actionView
                snackbarActionTextView.setTextColor(Color.WHITE)

                snackbar.show()
                appUpdateManager.unregisterListener(installStateUpdatedListener)
            } catch (e: Exception) {
                Log.e("DaldaLix", "${getString(R.string.error_showing_snackbar)} complete update", e)
            }
        } catch(e: Exception) {
            Log.e("DaldaLix", "${getString(R.string.error_showing_snackbar)} complete update", e)
        }
    }

    /**
     * Holds one side-sheet row: the label text and a drawable resource id for its icon.
     */
    class SideBarItem(val title: String, val iconRes: Int)

    /**
     * Inflates layoutId for each row and fills the image and title views from items. The host must
     * be a DaldaLix, which guarantees the Activity cast in getView.
     */
    class SideBarArrayAdapter(hostActivity: DaldaLix,
                              val layoutId: Int,
                              val items: ArrayList<SideBarItem>) : ArrayAdapter<SideBarItem>(hostActivity, layoutId, items) {
        private val hostContext: Context = hostActivity

        /**
         * Binds the icon and title only when it inflates a new row. A recycled convertView is
         * returned exactly as it was, still showing the item it was first bound to.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var myConvertView = convertView
            if ( myConvertView == null ) {
                val layoutInflater = (hostContext as Activity).layoutInflater
                myConvertView = layoutInflater.inflate(layoutId, parent, false)
                val image = myConvertView.findViewById<AppCompatImageView>(R.id.sidebarimage)
                val title = myConvertView.findViewById<MaterialTextView>(R.id.sidebartitle)

                val item = items[position]
                image.setImageResource(item.iconRes)
                title.text = item.title
            }
            // myConvertView is non-null here because either the caller supplied it or it was just
            // inflated.
            return myConvertView!!
        }
    }

    /**
     * The positions match the order that setSidebarStuff adds rows: 0 About, 1 Settings, 2 remove
     * ads. Any other position returns before the side sheet is hidden.
     */
    inner class DrawerItemClickListener: AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val daldaLix = this@DaldaLix
            when (position) {
                0 -> daldaLix.startAboutActivity()
                1 -> daldaLix.startSettingsActivity()
                2 -> {
                    // Without a billing client the remove-ads row does nothing, but the side sheet
                    // still closes below.
                    if (daldaLix.billingClient != null) {
                        daldaLix.showRemoveAdsDialog()
                    }
                }
                else -> return
            }

            SideSheetBehavior.from(daldaLix.mainBinding.drawer).state = SideSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Logs the message after the localized error prefix and then shows it in an OK dialog through
     * alert.
     */
    fun showError(errorString: String) {
        Log.e("DaldaLix", "${getString(R.string.error)}$errorString")
        alert(errorString)
    }

    /**
     * Posts the dialog to a main-thread coroutine, so billing and update callbacks can call it
     * from any thread. A null title gives a dialog without a title line.
     */
    fun alert(message: String, title: String? = null) {
        MainScope().launch {
            MaterialAlertDialogBuilder(this@DaldaLix, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    // Assembles the public key used to verify purchase signatures
    private fun getPublicKey(): PublicKey? {
        // The text is used only to find the index of 'h', and that index is handed to
        // buildKeyString as its shift base.
        val keyStart = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEMc7"
        val insertionPointStart = keyStart.indexOf('h')
        try {
            val keyFactory = KeyFactory.getInstance("RSA")
            // The rebuilt text is cut to its first 390 characters, "AB" is appended, and the
            // result is Base64-decoded as an X.509 public key. If buildKeyString returned "none",
            // substring throws and control falls through to the literal key below.
            val keyText = buildKeyString(insertionPointStart).substring(0,390)
            val decoded = Base64.decode(keyText+"AB", Base64.DEFAULT)
            return keyFactory.generatePublic(X509EncodedKeySpec(decoded))
        } catch (e: Exception) {
            // Second attempt with a literal Base64 key. If it also fails to decode or parse, the
            // method returns null.
            try {
                val keyFactory = KeyFactory.getInstance("RSA")
                val decoded = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArMjCS2Z/OpMc7iGHclAnZbAKDW+oMNmM2VI6s47+qGsQW1YFULJX7JxlmjIa9GtP8Oc6Unl2sOi4tVY5Vd3gHAzm+ZbJ2gJB4NhdaBQaHrgQCQHi35M9VRpPEAeGXlEj+LwHhZ9dARMMZGOXmdYRzmBELZ/HRBMVQwzqfaFZLpwci0xbzl45f+qusZO3IbyenlaTdcOcoiKIZQ4h1Ou/tDG532hpsoY4HkeFrmkqCAJ9rSsP5N0vXapTciNbcDR535HT3Tqpbagio4XOLbrllutCE6+3aHsJT9Zq4UFN7nAinqg4vItdFAsm+7r5BkfSCcL/r5W6r1F8ppn/0RZJdQIDAQ22", Base64.DEFAULT)
                return keyFactory.generatePublic(X509EncodedKeySpec(decoded))
            } catch (e: Exception) {
                // No key available, so purchase verification fails
            }
        }
        return null
    }

    /**
     * Builds a key string from a fixed prefix plus a shifted copy of an embedded text. With key =
     * keyBack + 1, characters whose code lies in (109 - key)..109 or in 'A'..'M' move up by key,
     * characters in 'n'..'z' or 'N'..'Z' move down by key, and all others are copied unchanged.
     * For example, with key 3, 'B' becomes 'E', 'P' becomes 'M' and '+' stays '+'.
     */
    private fun buildKeyString(keyBack: Int): String {
        val sb = StringBuilder("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQE")
        try {
            val key = keyBack + 1
            val keyStart = "NeZwPF2M/BcZp7vTUpyNaMoNXQJ+bZAzZ2IV6f47+dTfDJ1LSHYWK7WkyzwVn9TgC8Bp6Hay2fBv4gIL5Iq3tUNmz+MoW2tWO4AuqnODnUetDPDUv35Z9IEcCRNrTKyRw+YjUuM9qNEZZMTBKzqLEmzORYM/UEOZIDjmdsnSMYcjpv0komy45s+dhfMB3VolraynGqpBpbvXVMD4u1Bh/gQT532ucfbL4UxrSezxdPNW9eFfC5A0iKncGpvAopQE535UG3Gdcontvb4KBYoeyyhgPR6+3nUfWG9Md4HSA7aNvadt4iVgqSNfz+7e5OxsFPpY/e5J6e1S8cca/0EMWqDVQND22"
            keyStart.forEach {
                // This test comes first, so a character that falls in both ranges is shifted up,
                // never down.
                if (it.code in ((109-key)..109) || 'A' <= it && it < 'N') {
                    sb.append(it + key)

                } else if ('n' <= it && it <= 'z' || 'N' <= it && it <= 'Z') {
                    sb.append(it - key)
                } else sb.append(it)
            }
        } catch (e: java.lang.Exception) {
            // Any exception yields "none". getPublicKey cannot take 390 characters from that, so
            // it falls back to its literal key.
            return "none"
        }
        return sb.toString()
    }

    /**
     * Verifies an SHA1withRSA signature over the UTF-8 bytes of signedData against the key from
     * getPublicKey. It returns true only when verify succeeds. The three caught exceptions are
     * logged and give false, while other exceptions, such as malformed Base64 in signature,
     * propagate to the caller.
     */
    fun verifyPurchaseSignature(signedData: String, signature: String): Boolean {
        try {
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(getPublicKey())
            signatureAlgorithm.update(signedData.toByteArray())
            if (signatureAlgorithm.verify(Base64.decode(signature, Base64.DEFAULT))) {
                getString(R.string.purchase_verification_passed)
                return true
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e("DaldaLix", getString(R.string.purchase_verification_failed))
        } catch (e: InvalidKeyException) {
            Log.e("DaldaLix", getString(R.string.purchase_verification_failed))
        } catch (e: SignatureException) {
            Log.e("DaldaLix", getString(R.string.purchase_verification_failed))
        }

        return false
    }

    /**
     * Handles a purchase update from the billing client and from the purchase query. A null list
     * hides the wait screen and returns before the response code is looked at, so no error dialog
     * appears in that case. A non-OK code shows an error instead.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (purchases == null) {
            setWaitScreen(false)
            return
        }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            setWaitScreen(false)
            showError("Error getting purchase update: ${billingResult.responseCode}")
            return
        }
        // Purchases are handled in list order. Those after the first failed signature are not
        // examined at all.
        for (purchase in purchases) {
            val signedData = purchase.originalJson
            val signature = purchase.signature

            // Stop at the first purchase that fails verification
            if (!verifyPurchaseSignature(signedData, signature)) {
                break
            }
            // Only the three listed product ids have an effect. The subscription flag is set for
            // any verified purchase of them, whatever its state, and a PENDING purchase
            // additionally shows an alert.
            for (sku in purchase.products) {
                when (sku) {
                    "ds_no_ads_year_sub_2", "ds_no_ads_basic_sub", "ds_no_ads_month_sub_4" -> {
                        this.isSubscribedToNoAds = true
                        scriptEditFragment?.setSubscribedToNoAds(true)

                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged) {
                                val message = getString(R.string.purchase_not_yet_acknowledged)
                                String.format(
                                    message,
                                    purchase.orderId
                                )

                                // Purchased but unacknowledged subscriptions are acknowledged
                                // here. acknowledgePurchase records the order id when that
                                // succeeds.
                                acknowledgePurchase(purchase)
                            } else {
                                val message = getString(R.string.purchase_acknowledged)
                                String.format(
                                    message,
                                    purchase.orderId
                                )
                            }
                        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            alert(getString(R.string.purchase_pending))
                        }
                    }
                }
            }
        }
        // Runs after every purchase has been handled. The menu is invalidated so
        // onPrepareOptionsMenu re-evaluates the no-ads item, and the sidebar is rebuilt so row 2
        // shows the subscribed text and icon.
        setWaitScreen(false)
        invalidateOptionsMenu()
        setSidebarStuff()
    }

    /**
     * Acknowledges by purchase token, but only when a client exists and reports ready. Otherwise
     * the call is skipped without any message. On an OK result the purchase's order id is stored
     * in orderId.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient?.let {
            if (it.isReady) {
                billingClient!!.acknowledgePurchase(params) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        orderId = purchase.orderId
                    }
                }
            }
        }
    }

    /**
     * A new intent reported by the edit fragment is handled by reloading the viewed script.
     */
    override fun onNewIntentCameIn() = onCacheClearRequested()

    /**
     * Reloads the view fragment's current uri, if it has one. When the field is still null, the
     * fragment is looked up by the page 0 tag, and the non-null cast throws if no fragment carries
     * that tag.
     */
    fun onCacheClearRequested() {
        if (scriptViewFragment == null) {
            scriptViewFragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.scriptpager + ":0") as ScriptViewFragment
        }
        val theUri = scriptViewFragment!!.uri
        if (theUri != null) {
            scriptViewFragment!!.loadScript(theUri)
        }
    }

    /**
     * Sets the side sheet width to the screen width minus one action bar height, capped at six
     * action bar heights. For example, a 1080 px wide screen with a 168 px bar gives 912 px, while
     * a 2560 px screen hits the 1008 px cap.
     */
    fun adjustDrawerWidth() {
        drawer = mainBinding.drawer
        val tv = TypedValue()
        // Default height unless the theme provides the action bar size
        var actionBarHeight = 56
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        var maxWidth = resources.displayMetrics.widthPixels - actionBarHeight
        if (maxWidth > actionBarHeight * 6)
            maxWidth = actionBarHeight * 6
        val params = drawer.layoutParams
        params.width = maxWidth
        drawer.layoutParams = params
    }

    /**
     * For the key prefsTheme, converts the light, dark or system choice into the whitetext and
     * editwhitetext booleans, recolours the bars, commits and reapplies the theme, and rebuilds
     * the sidebar. For every other key except the two booleans, only the slider and bottom-bar
     * visibility part runs.
     */
    fun applyThemePreferences(prefs: SharedPreferences, key: String?) {
        // Returns at once for the two keys that the prefsTheme branch writes itself, so changes to
        // them never rerun the theme work.
        if ((key == "whitetext") || (key == "editwhitetext"))
            return
        else if (key == "prefsTheme") {
            val editor = prefs.edit()
            val prefsTheme = prefs.getString("prefsTheme","system")
            if (prefsTheme != null) {
                when (prefsTheme) {
                    "light" -> {
                        editor.putBoolean("whitetext", false)
                        editor.putBoolean("editwhitetext", false)
                    }
                    "dark" -> {
                        editor.putBoolean("whitetext", true)
                        editor.putBoolean("editwhitetext", true)
                    }
                    "system" -> {
                        // For "system", the current night mode decides. If it is undefined, both
                        // booleans keep their stored values.
                        when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                            Configuration.UI_MODE_NIGHT_NO -> {
                                editor.putBoolean("whitetext", false)
                                editor.putBoolean("editwhitetext", false)
                            }
                            Configuration.UI_MODE_NIGHT_YES -> {
                                editor.putBoolean("whitetext", true)
                                editor.putBoolean("editwhitetext", true)
                            }
                            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                                // Do nothing
                            }
                        }
                    }
                }
            }
            supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.DSActionBarColorPrimary)))
            val toolbar = this.toolbarBinding.dSToolbar
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.DSActionBarColorPrimary))
            // commit writes synchronously, so applyTheme reads the new values. If the write fails,
            // the theme is not reapplied, but the sidebar is still rebuilt.
            if (editor.commit())
                DaldaLixApplication.applyTheme(this)
            setSidebarStuff()
        }
        // The tab strip above the pager follows the hideSlider preference on every call.
        if (this.prefs.getBoolean("hideSlider", false))
            this.mainBinding.pagerTabs.visibility = View.GONE
        else
            this.mainBinding.pagerTabs.visibility = View.VISIBLE

        // Both branches set the same visibility. On a Chromebook with the view binding present,
        // the method returns early and skips the invalidate at the end. Everywhere else, safe
        // calls make it a no-op while the view fragment or its binding is missing.
        if (this.prefs.getBoolean("hideBottomBar", false)) {
            if (isChromebook() && this.scriptViewFragment?.binding != null) {
                val viewFragment = this.scriptViewFragment?.binding
                viewFragment!!.viewBottomBar.visibility = View.GONE
                return
            } else
                this.scriptViewFragment?.binding?.viewBottomBar?.visibility = View.GONE
        } else {
            if (isChromebook() && this.scriptViewFragment?.binding != null) {
                val viewFragment = this.scriptViewFragment?.binding
                viewFragment!!.viewBottomBar.visibility = View.VISIBLE
                return
            } else
                this.scriptViewFragment?.binding?.viewBottomBar?.visibility = View.VISIBLE
        }
        this.scriptViewFragment?.binding?.viewBottomBar?.invalidate()
    }

    /**
     * Moves one page's seek bar and scroll view to a fraction of its scroll range, from 0.0 to
     * 1.0. Values above 1 are ignored, and nothing happens unless lockseekbars is on (default
     * true) and the script is Fountain or Markdown. Branch 0 updates the edit page only while
     * pager item 0 is current, and branch 1 updates the view page only while item 1 is current.
     */
    fun applySeekPosition(position: Double, caller: Int) {
        if (position > 1)
            return
        if (prefs.getBoolean("lockseekbars", true)) {
            // script must be non-null here, otherwise the !! throws.
            if ((script!!.type != Script.ScriptTypes.FOUNTAIN) && (script!!.type != Script.ScriptTypes.MARKDOWN))
                return
            when (caller) {
                0 -> {
                    // caller = 0, the edit text SeekBar
                    if ((scriptEditFragment != null) && ((scriptEditFragment!!.requireActivity() as DaldaLix).mainBinding.scriptpager.currentItem == 0)) {
                        // The maximum is the full text height, lineHeight times lineCount. For
                        // example, 40 px lines times 250 lines give 10000, so a position of 0.3
                        // becomes 3000 and the view scrolls vertically by 3000 minus the current
                        // scrollY. The horizontal delta is always 0.
                        scriptEditFragment!!.binding!!.editSeekbar.max =
                            scriptEditFragment!!.editText.lineHeight * scriptEditFragment!!.editText.lineCount
                        val myPosition =
                            ((if (position > 1) 1.0 else position) * scriptEditFragment!!.binding!!.editSeekbar.max).toInt()

                        // While the user is dragging the editor, only the seek bar moves, so the
                        // scroll view is not pulled away from the user's finger.
                        if (!scriptEditFragment!!.isUserScrolling) {
                            val absoluteX = scriptEditFragment!!.binding!!.scriptEditScrollView.scrollX
                            scriptEditFragment!!.binding!!.scriptEditScrollView.smoothScrollBy(absoluteX - scriptEditFragment!!.binding!!.scriptEditScrollView.scrollX,
                                myPosition - scriptEditFragment!!.binding!!.scriptEditScrollView.scrollY)

                        }
                        // The listener is removed while progress is set and then restored, so the
                        // programmatic change does not reach the shared seek-bar listener.
                        scriptEditFragment!!.binding!!.editSeekbar.setOnSeekBarChangeListener(null)
                        scriptEditFragment!!.binding!!.editSeekbar.progress = myPosition
                        scriptEditFragment!!.binding!!.editSeekbar.setOnSeekBarChangeListener(ScriptEditFragment.mySeekBarListener)
                    }
                }
                1 ->
                    // caller = 1, the web view SeekBar
                    if ((scriptViewFragment != null) && ((scriptViewFragment!!.requireActivity() as DaldaLix).mainBinding.scriptpager.currentItem == 1)) {
                        // The maximum is the scrollable range of the WebView at its zoom. For
                        // example, content height 3000 at zoom 2.0 with a view height of 800 gives
                        // 6000 - 1600 = 4400, so a position of 0.5 scrolls to y = 2200.
                        scriptViewFragment!!.binding!!.seekbar.max =
                            (scriptViewFragment!!.binding!!.scriptView.contentHeight * scriptViewFragment!!.zoomScale).toInt() - (scriptViewFragment!!.binding!!.scriptView.height * scriptViewFragment!!.zoomScale).toInt()
                        val myPosition =
                            ((if (position > 1) 1.0 else position) * scriptViewFragment!!.binding!!.seekbar.max).toInt()
                        val contentHeight = scriptViewFragment!!.binding!!.scriptView.contentHeight
                        val density = scriptViewFragment!!.resources.displayMetrics.density

                        if (!scriptViewFragment!!.isUserScrolling) {
                            scriptViewFragment!!.binding!!.scriptView.scrollTo(0, myPosition)
                        }

                        scriptViewFragment!!.binding!!.seekbar.setOnSeekBarChangeListener(null)
                        scriptViewFragment!!.binding!!.seekbar.progress = myPosition
                        scriptViewFragment!!.binding!!.seekbar.setOnSeekBarChangeListener(ScriptViewFragment.mySeekBarListener)
                    }
            }
            // Recorded whenever the lock and type checks pass, even if neither branch ran because
            // the wrong page was showing.
            scrollFraction = position
        }
    }

    /**
     * Called when the view fragment is ready. It binds the fragment and gives it the activity's
     * script, then opens either the document from a VIEW intent or the last opened file. If
     * neither applies, it starts a new script.
     */
    override fun onLoaded() {
        var lastOpenFile: String?

        val fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.scriptpager + ":0") as ScriptViewFragment

        scriptViewFragment = fragment
        fragment.script = script

        if ("android.intent.action.VIEW" == scriptViewFragment!!.requireActivity().intent.action) {
            // Another app wants a script opened
            val isOnDeck = scriptViewFragment!!.script!!.isModified
            // An unmodified script is replaced at once. A modified one only gets the uri stored,
            // and the on-deck listener decides what to do with it.
            val theUri = scriptViewFragment!!.requireActivity().intent.data

            if (isOnDeck) {    // unsaved changes: let loadOnDeck handle the intent
                scriptViewFragment!!.uri = theUri
                ScriptViewFragment.monLoadOnDeckListener.onLoadOnDeck()
            } else
                scriptViewFragment!!.loadScript(theUri)
        } else {

            // Prefers the lastFileUri preference. Older installs may only have a lastFile path.
            lastOpenFile = scriptViewFragment!!.prefs.getString("lastFileUri", null)

            if (lastOpenFile == null) {
                val oldLastFile = scriptViewFragment!!.prefs.getString("lastFile", null)
                if (oldLastFile != null && Environment.getExternalStorageDirectory() != null) {
                    val oldStorageDirectory = Environment.getExternalStorageDirectory().absolutePath
                    if (oldLastFile.contains(oldStorageDirectory)) {
                        lastOpenFile = "file://$oldLastFile"
                        scriptViewFragment!!.prefs.edit().remove("lastFile").apply()
                    }
                }
            }
            var completedOK = false
            if (scriptViewFragment!!.script != null && lastOpenFile != null) {
                // && binds tighter than ||, so the test is (type is not FINAL_DRAFT and text is
                // null) or text is "". For example, a FINAL_DRAFT script with text "" passes,
                // while one with null text does not.
                if (scriptViewFragment!!.script!!.type != Script.ScriptTypes.FINAL_DRAFT && scriptViewFragment!!.script!!.text == null || scriptViewFragment!!.script!!.text == "") {
                    // A URI from the app's own screenplay provider is reopened only when the
                    // use_provider resource is true. Any other URI passes this test.
                    if (!lastOpenFile.contains("content://com.daldalix.daldalix.screenplayprovider") || scriptViewFragment!!.resources.getBoolean(R.bool.use_provider)) {
                        if (!lastOpenFile.contains("file://") || scriptViewFragment!!.requireContext().checkUriPermission(
                                Uri.parse(lastOpenFile),
                                Binder.getCallingPid(),
                                Binder.getCallingUid(),
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            ) != PackageManager.PERMISSION_DENIED
                        ) {

                            // The script takes the uri before the load, so the loaded content is
                            // tied to that uri.
                            scriptViewFragment!!.script!!.updateUri(Uri.parse(lastOpenFile))
                            scriptViewFragment!!.loadScript(Uri.parse(lastOpenFile))
                            completedOK = true
                        }
                    }
                }
            }
            // Any failed condition above, including a missing script or no saved file, leads to a
            // blank new script.
            if (!completedOK)
                scriptViewFragment!!.startNewScript()
        }
    }

    /**
     * Called when the edit fragment is ready. It binds the fragment and hands it the same Script
     * object that the view fragment got, then pushes the current subscription state to it.
     */
    override fun onEditorLoaded() {

        // Attach to the edit fragment held by the pager adapter
        val fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.scriptpager + ":1") as ScriptEditFragment
        scriptEditFragment = fragment
        val passedScript = script
        fragment.setScript(passedScript)

        this.scriptEditFragment!!.setSubscribedToNoAds(this.isSubscribedToNoAds)
    }

    /**
     * Builds, but does not show, a dialog with a spinner and white HTML text in a horizontal row.
     * The title is formatted in bold and large and the message below it. Both are inserted into
     * HTML without escaping, and a null title is rendered by %s as the text null.
     */
    fun createProgressDialog(context: Context, title: String?, message: String, indeterminate: Boolean, cancelable: Boolean): AlertDialog {

        val progressDialog = MaterialAlertDialogBuilder(context, R.style.ProgressDialogTheme)

        val linearLayout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val progressBar = ProgressBar(context)
        val textView = TextView(context)

        params.gravity = Gravity.CENTER
        linearLayout.orientation = LinearLayout.HORIZONTAL
        // The padding values are raw pixels, not density-scaled.
        linearLayout.setPadding(32, 32, 32, 32)

        linearLayout.layoutParams = params
        progressBar.layoutParams = params
        progressBar.isIndeterminate = indeterminate
        textView.setPadding(32, 0, 32, 0)

        textView.text = HtmlCompat.fromHtml(
            String.format(
                "<font color=\"#FFFFFF\"><b><big>%s</big></b><p/></font><font color=\"#FFFFFF\">%s</font>",
                title, message), HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        linearLayout.addView(progressBar)
        linearLayout.addView(textView)

        progressDialog.setView(linearLayout)
        progressDialog.setCancelable(cancelable)
        val dialog = progressDialog.create()
        // The window attributes are copied and then resized to wrap their content, so the dialog
        // is only as large as the spinner and text.
        if (dialog.window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = layoutParams
        }
        return dialog
    }

    /**
     * Opens the purchase popup only when a billing client exists, both feature checks report OK
     * and the user is not yet subscribed. A subscribed user gets nothing. Any other outcome shows
     * the error that ad removal is not available.
     */
    fun showRemoveAdsDialog() {
        val theBilling = this.billingClient
        if (theBilling != null && theBilling.isFeatureSupported("subscriptions").responseCode == BillingClient.BillingResponseCode.OK) {
            if (billingClient!!.isFeatureSupported("fff").responseCode == BillingClient.BillingResponseCode.OK) {
                if (!this.isSubscribedToNoAds) {
                    val builder = MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                    builder.setView(purchaseitempopupBinding.root)
                    val dialog = builder.create()

                    // Queries only the ds_no_ads_basic_sub subscription. OfferDetailsListener
                    // receives the result together with the unshown dialog.
                    val product = QueryProductDetailsParams.Product.newBuilder().
                        setProductId("ds_no_ads_basic_sub").
                        setProductType(BillingClient.ProductType.SUBS).
                        build()

                    val productList = listOf(product)
                    val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

                    billingClient!!.queryProductDetailsAsync(params, OfferDetailsListener(this, dialog))
                }
                return
            }
        }
        showError(getString(R.string.error_ad_disabling_not_available))
    }

    /**
     * Shows a long snackbar reporting a failed update, with the same styling as the download
     * snackbar but no action. It then unregisters the install listener.
     */
    fun showUpdateFailedSnackbar() {
        try {
            val snackbar = Snackbar.make(
                mainBinding.root,
                getString(R.string.update_failed),
                Snackbar.LENGTH_LONG
            )
            try {
                val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
                val textView = (snackbarLayout.getChildAt(0) as SnackbarContentLayout).messageView
                textView.setTextColor(Color.WHITE)
                snackbarLayout.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.floating_action_button))
                snackbar.show()
                appUpdateManager.unregisterListener(installStateUpdatedListener)
            } catch(e: Exception) {
                Log.e("DaldaLix", "${getString(R.string.error_showing_snackbar)} failed update", e)
            }
        } catch(e: Exception) {
            Log.e("DaldaLix", "${getString(R.string.error_showing_snackbar)} failed update", e)
        }
    }

    /**
     * Rebuilds the three side-sheet rows on the main thread. The third row's text and icon depend
     * on isSubscribedToNoAds. The row order must stay in line with the positions in
     * DrawerItemClickListener.
     */
    fun setSidebarStuff() {
        MainScope().launch {
            val navDrawerItems = ArrayList<SideBarItem>()
            navDrawerItems.add(SideBarItem(getString(R.string.about), R.drawable.ic_menu_info_details))
            navDrawerItems.add(SideBarItem(getString(R.string.settings), R.drawable.ic_menu_preferences))
            val removeAdTxt: String
            val removeAdIcon: Int
            if (!isSubscribedToNoAds) {
                removeAdTxt = getString(R.string.noAds)
                removeAdIcon = R.drawable.ds_remove_ads_desc
            }
            else {
                removeAdTxt = getString(R.string.renew_no_ads)
                removeAdIcon = R.drawable.ic_hook
            }
            navDrawerItems.add(SideBarItem(removeAdTxt, removeAdIcon))

            val adapter = SideBarArrayAdapter(this@DaldaLix, R.layout.sidebar_list_item, navDrawerItems)
            mainBinding.leftDrawer.adapter = adapter

            mainBinding.leftDrawer.onItemClickListener = DrawerItemClickListener()
        }
    }

    /**
     * Switches to the other of the two pages with animation and raises the pager above its sibling
     * views.
     */
    fun toggleScriptPager() {
        val whichTab = if (mainBinding.scriptpager.currentItem == 0) 1 else 0
        mainBinding.scriptpager.setCurrentItem(whichTab, true)
        mainBinding.scriptpager.bringToFront()
    }

    /**
     * Any state other than expanded opens the side sheet. Only an expanded sheet is hidden.
     */
    fun toggleDrawer() {
        if (SideSheetBehavior.from(mainBinding.drawer).state != SideSheetBehavior.STATE_EXPANDED)
            SideSheetBehavior.from(mainBinding.drawer).state = SideSheetBehavior.STATE_EXPANDED
        else
            SideSheetBehavior.from(mainBinding.drawer).state = SideSheetBehavior.STATE_HIDDEN
    }

    /**
     * Handles configuration changes that the activity receives. It releases application resources,
     * returns orientation control to the user and resizes the drawer. When prefsTheme is "system",
     * it also brings both text-colour booleans in line with the new night mode.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val applicationProperties = DaldaLixApplication.Companion
        synchronized(applicationProperties) {
        }
        applicationProperties.releaseResources()
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

        adjustDrawerWidth()

        val editor = PreferenceManager.getDefaultSharedPreferences(this.baseContext).edit()
        // editwhitetext decides whether anything is written. For example, if night mode turns on
        // while editwhitetext is false and the theme is "system", both booleans become true and
        // the theme is reapplied.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> {
                if (prefs.getBoolean("editwhitetext", false)) {
                    if (prefs.getString("prefsTheme", "system") == "system") {
                        editor.putBoolean("editwhitetext", false)
                        editor.putBoolean("whitetext", false)
                    }
                }
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                if (!prefs.getBoolean("editwhitetext", false)) {
                    if (prefs.getString("prefsTheme", "system") == "system") {
                        editor.putBoolean("editwhitetext", true)
                        editor.putBoolean("whitetext", true)
                    }
                }
            }
        }
        // commit returns true even when nothing was put, so applyTheme also runs on configuration
        // changes that did not touch the theme.
        if (editor.commit())
            DaldaLixApplication.applyTheme(this)

        // Throws if the activity has no support action bar.
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.DSActionBarColorPrimary)))
        mainBinding.pagerTabs.setBackgroundColor(ContextCompat.getColor(this, R.color.DSActionBarColorPrimary))

        super.onConfigurationChanged(newConfig)
    }

    /**
     * Builds the bindings and the script, restores a saved script, sets up the pager, the
     * preferences listeners, the rating prompt, the update check and the menu provider. The theme
     * must be set before super.onCreate so that the window uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MainDaldaLixActivityTheme)
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(application.baseContext)

        // Back first closes an open side sheet. With no edit fragment it finishes the activity,
        // and otherwise OnBackPressedHandler decides.
        onBackPressedDispatcher.addCallback(this) {
            val sideSheetBehavior = SideSheetBehavior.from(mainBinding.drawer)
            if (sideSheetBehavior.state == SideSheetBehavior.STATE_EXPANDED)
                sideSheetBehavior.state = SideSheetBehavior.STATE_HIDDEN
            else if (scriptEditFragment == null)
                finish()
            else
                OnBackPressedHandler(this@DaldaLix).invoke(this)
        }

        window.allowEnterTransitionOverlap = true
        val inflater = layoutInflater
        mainBinding = MainBinding.inflate(inflater)

        toolbarBinding = ToolbarBinding.inflate(inflater)
        purchaseitempopupBinding = PurchaseitempopupBinding.inflate(inflater)

        ScripteditviewBinding.inflate(inflater, null, false)
        ScriptviewBinding.inflate(inflater)

        // isChromebook returns false until this assignment, so it has to come before the
        // fullscreen default below.
        appContext = this

        // WebView content debugging is switched on only for builds flagged debuggable.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Restore a parceled Script, with its source and html kept in the preferences
        if (savedInstanceState == null) {
            // A saved script's text and output come from the preferences that onSaveInstanceState
            // filled. They are removed after reading, so a later cold start does not pick up stale
            // content. The restored script is marked neither saved nor modified.
            script = Script(this)
        } else {
            script = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // On Tiramisu and later a missing entry yields null and a fresh Script. On older
                // versions the !! throws instead.
                savedInstanceState.getParcelable("theScript", Script::class.java)
            else
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable<Script>("theScript")!!
            if (script != null) {
                script!!.activity = this
                (application as DaldaLixApplication).currentScript = script!!
                script!!.text = prefs.getString("parceledScriptSource", "")!!
                script!!.output = prefs.getString("parceledScriptHtml", "")!!
                val editor = prefs.edit()
                editor.remove("parceledScriptSource")
                editor.remove("parceledScriptHtml")
                editor.apply()
                script!!.isSaved = false
                script!!.isModified = false
            } else {
                script = Script(this)
            }
        }
        try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                packageManager.getPackageInfo(
                    this.applicationContext.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            else
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(
                    this.applicationContext.packageName,
                    PackageManager.GET_META_DATA
                )
            val versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val dateformat = SimpleDateFormat("yyyy-MM-dd KK:mm:ss a zzz", Locale.US)
        val millisecondsSinceEpoch = "1710107862273".toLong()
        dateformat.format(Date(millisecondsSinceEpoch))

        // Drops all thread-policy checks, so disk and network work on the main thread goes without
        // StrictMode penalties.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // The cheat-sheet WebView runs JavaScript and loads an HTML file from the app's raw
        // resources.
        mainBinding.cheatsheet.settings.javaScriptEnabled = true
        mainBinding.cheatsheet.loadUrl("file:///android_res/raw/cheatsheet.html")
        // With two pages, this keeps both fragments attached while the other page is shown.
        mainBinding.scriptpager.offscreenPageLimit = 2

        setContentView(mainBinding.root)

        mainBinding.scriptpager.setPageTransformer(false, SlideoverTransformer(this))
        val fragments: MutableList<Fragment> = ArrayList()
        fragments.add(ScriptViewFragment())
        fragments.add(ScriptEditFragment())

        // The order puts the view fragment at index 0 and the edit fragment at index 1, matching
        // the tag suffixes ":0" and ":1" that onLoaded and onEditorLoaded look up.
        val pagerAdapter = ScriptTabsAdapter(supportFragmentManager, fragments, this.baseContext, null)
        mainBinding.scriptpager.adapter = pagerAdapter

        mainBinding.pagerTabs.setupWithViewPager(mainBinding.scriptpager)

        if (supportActionBar != null)
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.DSActionBarColorPrimary)))

        // Without a saved fullscreen preference, default to fullscreen unless on a Chromebook
        if (!prefs.contains("fullscreenmode")) {
            val editor = prefs.edit()
            // Written only once. Later launches keep whatever value is stored.
            editor.putBoolean("fullscreenmode", !isChromebook())
            editor.apply()
        }

        settingsChangeListener = SettingsChangeListener(0, this)
        prefs.registerOnSharedPreferenceChangeListener(settingsChangeListener)
        SideSheetBehavior.from(mainBinding.drawer).addCallback(SideSheetStateCallback(this))

        mainBinding.pagerTabs.visibility = if (prefs.getBoolean("hideSlider", false)) View.GONE else View.VISIBLE

        // Rating prompt
        val rateMyAppBuilder = RateMyAppBuilder()
        // A prompt needs 14 recorded launches and 7 days since first launch. A value of -1 would
        // turn into an empty OptionalValue, which skips that check.
        rateMyAppBuilder.launchesBeforeRating = 14
        rateMyAppBuilder.daysBeforeRating = 7
        val preferencesManager = SharedPreferencesManager(this)
        val daysThreshold: OptionalValue<Int> =
            if (rateMyAppBuilder.daysBeforeRating == -1) OptionalValue() else OptionalValue(rateMyAppBuilder.daysBeforeRating)
        val launchesThreshold: OptionalValue<Int> =
            if (rateMyAppBuilder.launchesBeforeRating == -1) OptionalValue() else OptionalValue(rateMyAppBuilder.launchesBeforeRating)
        // With no action preset, a chain of dialogs is built: the first dialog leads either to the
        // want-to-rate dialog, whose listener gets an action to open the Play Store, or to the
        // sorry-to-hear dialog.
        if (rateMyAppBuilder.action == null) {
            val openPlayStoreAction = OpenPlayStoreAction(preferencesManager)
            val wantToRateAction = ShowDialogAction(
                WantToRateDialogListener(preferencesManager, openPlayStoreAction),
                WantToRateDialog::class.java,
                "WantToRateDialog"
            )
            val sorryToHearAction = ShowDialogAction(
                SorryToHearDialogListener(preferencesManager),
                SorryToHearDialog::class.java,
                "SorryToHearDialog"
            )
            rateMyAppBuilder.action = ShowDialogAction(
                DoYouLikeDialogListener(preferencesManager, wantToRateAction, sorryToHearAction),
                DoYouLikeDialog::class.java,
                "DoYouLikeDialog"
            )
        }
        val rateMyApp = RateMyApp(preferencesManager, daysThreshold, launchesThreshold, rateMyAppBuilder.action!!)
        val fragmentManager = supportFragmentManager
        val ratePreferences: PreferencesManager = rateMyApp.preferencesManager
        if (ratePreferences.isAlertEnabled) {
            val launches = rateMyApp.launchesBeforeRating
            // An empty threshold counts as met. For example, 20 launches but 3 days shows nothing,
            // while 14 launches and 7 days shows the prompt.
            if (launches.value == null || ratePreferences.launchCount >= (launches.value as Number).toInt()) {
                val days = rateMyApp.daysBeforeRating
                if (days.value == null || ratePreferences.daysSinceFirstLaunch >= (days.value as Number).toInt()) {
                    rateMyApp.action.perform(this, fragmentManager)
                }
            }
        }
        // Recorded after the check, so the launch count that was tested does not include the
        // current launch.
        ratePreferences.recordLaunch()

        // Updates section
        appUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // AppUpdateAvailableHandler receives the update info once Play Core delivers it.
        appUpdateInfoTask.addOnSuccessListener(AppUpdateAvailableHandler(this))

        addMenuProvider(MainMenuProvider(this))

        // The home button shows a tips icon, and its content description is set only on Android O
        // and later.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.baseline_tips_and_updates_24)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            supportActionBar?.setHomeActionContentDescription(R.string.writing_tips)
        }
    }

    /**
     * After super.onDestroy, deletes every file in the cache directory except the one whose path
     * matches the path of lastFileUri, and then ends and drops the billing connection.
     */
    override fun onDestroy() {

        super.onDestroy()
        // Remove leftover cache files, keeping the last opened one
        try {
            val files = cacheDir.listFiles()
            if (files != null) {
                val keepFilePath = Uri.parse(prefs.getString("lastFileUri", "")).path
                for (file in files) {
                    if (file.path != keepFilePath) {
                        if (!file.delete()) {
                            Log.e("DaldaLix", "Error deleting file: ${file.absolutePath}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DaldaLix", "Error in clearAppCache ", e)
        }
        // The connection is ended only when the client is ready, but the reference is cleared in
        // every case.
        if (billingClient != null) {
            if (billingClient!!.isReady)
                billingClient!!.endConnection()
        }
        billingClient = null
    }

    /**
     * Asks the edit fragment to show its unsaved-changes dialog for a file coming from the view
     * page. Without an edit fragment, nothing happens.
     */
    override fun onLoadOnDeck() {
        if (scriptEditFragment != null)
            scriptEditFragment!!.showUnsavedChangesDialog(ScriptEditFragment.Companion.ReasonsForShowUnsavedChangesDialog.LOADING_NEW_FILE_FROM_VIEW)
    }

    /**
     * Starts a cache task on the view fragment, if one exists.
     */
    override fun onHashNeeded() {
        if (scriptViewFragment != null)
            ScriptViewFragment.CacheAddTask(scriptViewFragment!!).execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles result of flexible update.
        if (requestCode == 0) {
            if (resultCode != Activity.RESULT_OK) {
                showUpdateFailedSnackbar()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
            // On a Chromebook, Back and Escape are consumed on key-down, and the || short-circuits
            // so super is not called.
            return isChromebook() || super.onKeyDown(keyCode, event)

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Ctrl+1 and Alt+T work at any time. The other shortcuts need an edit fragment with a script
     * and created undo and redo items. A key handled in the chain below returns true even when its
     * modifier was not held, and only keys outside the chain reach super.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_1 && event.isCtrlPressed) {
            toggleScriptPager()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_T && event.isAltPressed) {
            toggleDrawer()
            return true
        } else if (scriptEditFragment == null)
            return super.onKeyUp(keyCode, event)
        else if (scriptEditFragment!!.script == null || scriptEditFragment!!.undoItem == null || scriptEditFragment!!.redoItem == null )
            return super.onKeyUp(keyCode, event)

        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (isChromebook())
                return true
            return super.onKeyUp(keyCode, event)
        }
        if (keyCode == KeyEvent.KEYCODE_A) {
            if (event.isCtrlPressed) {
                scriptEditFragment!!.editText.selectAll()
            }
        } else if (keyCode == KeyEvent.KEYCODE_F) {
            if (event.isCtrlPressed) {
                scriptEditFragment!!.showFindReplaceDialog()
            }
        } else if (keyCode == KeyEvent.KEYCODE_N) {
            if (event.isCtrlPressed) {
                if (scriptEditFragment!!.script!!.isModified)
                    scriptEditFragment!!.showUnsavedChangesDialog(ScriptEditFragment.Companion.ReasonsForShowUnsavedChangesDialog.HIT_NEW_SCREENPLAY_BUTTON)
                else
                    scriptEditFragment!!.newScript()
            }
        } else if (keyCode == KeyEvent.KEYCODE_S) {
            // Ctrl+Shift+S opens Save As. Plain Ctrl+S saves a modified Fountain or Markdown
            // script, writing a backup before saving.
            if (event.isCtrlPressed && event.isShiftPressed) {
                if (scriptEditFragment!!.script!!.type == Script.ScriptTypes.FOUNTAIN || scriptEditFragment!!.script!!.type == Script.ScriptTypes.MARKDOWN)
                    scriptEditFragment!!.showSaveAsDialog()
            } else if (event.isCtrlPressed) {
                if (scriptEditFragment!!.script!!.isModified) {
                    if (scriptEditFragment!!.script!!.type == Script.ScriptTypes.FOUNTAIN || scriptEditFragment!!.script!!.type == Script.ScriptTypes.MARKDOWN) {
                        scriptEditFragment!!.backupHelper!!.saveScript(scriptEditFragment!!.database, scriptEditFragment!!.script, 1)
                        scriptEditFragment!!.saveScript()
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_Z) {
            // After each step, the menu item is re-enabled or disabled from the undo/redo history,
            // so it greys out when nothing is left.
            if (event.isCtrlPressed && event.isShiftPressed) {
                scriptEditFragment!!.redo()
                scriptEditFragment!!.redoItem!!.isEnabled = scriptEditFragment!!.undoRedo.canRedo()
            } else if (event.isCtrlPressed) {
                scriptEditFragment!!.undo()
                scriptEditFragment!!.undoItem!!.isEnabled = scriptEditFragment!!.undoRedo.canUndo()
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.isShiftPressed) {
                // Upper-case the current line and remember it as a character name
                val bigString = scriptEditFragment!!.editText.text.toString()
                // Handled on key-up, so the newline is already inserted. selectionStart - 1 is
                // that newline and - 2 is the last character of the line. For example, in
                // "hi\nbob\n" with the cursor at 7, start walks back from 5 to the '\n' at 2, and
                // "\nbob\n" is replaced by "\nBOB\n".
                var start = scriptEditFragment!!.editText.selectionStart - 2
                val end = scriptEditFragment!!.editText.selectionEnd
                // Runs only with at least two characters, the cursor past index 1 and no
                // selection.
                if (scriptEditFragment!!.editText.length() > 1 && end > 1 && scriptEditFragment!!.editText.selectionEnd == scriptEditFragment!!.editText.selectionStart) {
                    while (start > 0) {
                        val current = bigString[start]
                        if (current == '\n') break
                        start -= 1
                    }
                    val bigString2 = bigString.subSequence(start, end).toString()
                    val bigString2Upper = bigString2.uppercase(Locale.ROOT)
                    scriptEditFragment!!.editText.text.replace(start, end, bigString2Upper)
                    var newStart = 0
                    var newEnd = bigString2Upper.length - 1
                    var endNotStartFlag = false
                    // Trims characters up to and including the space from both ends. In the
                    // example, newStart stops at 'B' and newEnd backs off the trailing newline,
                    // leaving "BOB".
                    while (newStart <= newEnd) {
                        val pos = if (!endNotStartFlag) newStart else newEnd
                        val c = bigString2Upper[pos]
                        val spaceFound = c <= ' '
                        if (!endNotStartFlag) {
                            if (!spaceFound)
                                endNotStartFlag = true
                            else
                                newStart++
                        } else {
                            if (!spaceFound)
                                break
                            else
                                newEnd--
                        }
                    }
                    // The trimmed name is added to the edit fragment's adapter only when it is not
                    // already there.
                    if (scriptEditFragment!!.adapter != null && scriptEditFragment!!.adapter!!.getPosition(bigString2Upper.subSequence(newStart,newEnd + 1).toString()) < 0) {
                        var localEndNotStartFlag = false
                        var newLocalStart = 0
                        var newLocalEnd = bigString2Upper.length - 1
                        while (newLocalStart <= newLocalEnd) {
                            val pos = if (!localEndNotStartFlag) newLocalStart else newLocalEnd
                            val c = bigString2Upper[pos]
                            val spaceFound = c <= ' '
                            if (!localEndNotStartFlag) {
                                if (!spaceFound)
                                    localEndNotStartFlag = true
                                else
                                    newLocalStart++
                            } else {
                                if (!spaceFound)
                                    break
                                else
                                    newLocalEnd--
                            }
                        }
                        scriptEditFragment!!.adapter!!.add(bigString2Upper.subSequence(newLocalStart, newLocalEnd + 1).toString())
                        scriptEditFragment!!.adapter!!.notifyDataSetChanged()
                    }
                    // Puts the cursor back where it was after the replace.
                    scriptEditFragment!!.editText.setSelection(end)
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_H) {
            // Ctrl+H opens the syntax URI from the string resources in a Custom Tab.
            if (event.isCtrlPressed) {
                val activity = scriptEditFragment!!.requireActivity()
                openCustomTab(activity, scriptEditFragment!!.requireActivity().getString(R.string.uri_syntax))
            }
        } else if (keyCode == KeyEvent.KEYCODE_I) {
            if (event.isCtrlPressed) {
                val intent = Intent(scriptEditFragment!!.requireActivity(), AboutActivity::class.java)
                intent.component = ComponentName(scriptEditFragment!!.requireActivity(), AboutActivity::class.java)
                // Compared by identity, so only the Uri.EMPTY instance itself takes the "NO URI"
                // branch. In that branch only the location is passed.
                if (scriptEditFragment!!.script!!.uri !== Uri.EMPTY) {
                    intent.putExtra("name", scriptEditFragment!!.script!!.getFileName(scriptEditFragment!!.script!!.uri))
                    intent.putExtra("location", scriptEditFragment!!.script!!.getFileName(scriptEditFragment!!.script!!.uri))
                    intent.putExtra("type", Script.formatNames[scriptEditFragment!!.script!!.type!!.ordinal])
                    intent.putExtra("isSubscribedToNoAds",
                        (scriptEditFragment!!.requireActivity() as DaldaLix).isSubscribedToNoAds.toString())
                } else {
                    intent.putExtra("location", "NO URI")
                }
                if (Build.VERSION.SDK_INT >= 32) {
                    scriptEditFragment!!.requireActivity().startActivity(intent,
                        ActivityOptions.makeSceneTransitionAnimation(scriptEditFragment!!.requireActivity()).toBundle())
                } else
                    scriptEditFragment!!.requireActivity().startActivity(intent)
            }
        } else if (keyCode == KeyEvent.KEYCODE_K || keyCode == KeyEvent.KEYCODE_L) {
            // Ctrl+K upper-cases and Ctrl+L lower-cases the selection
            if (event.isCtrlPressed && scriptEditFragment!!.editText.length() > 1 && scriptEditFragment!!.editText.selectionEnd != scriptEditFragment!!.editText.selectionStart) {
                if (scriptEditFragment!!.editText.selectionEnd < scriptEditFragment!!.editText.selectionStart) {
                    scriptEditFragment!!.editText.setSelection(scriptEditFragment!!.editText.selectionEnd, scriptEditFragment!!.editText.selectionStart)
                }
                val text = scriptEditFragment!!.editText.text
                val selectionStart = scriptEditFragment!!.editText.selectionStart
                val selectionEnd = scriptEditFragment!!.editText.selectionEnd
                val selected = scriptEditFragment!!.editText.text.subSequence(scriptEditFragment!!.editText.selectionStart, scriptEditFragment!!.editText.selectionEnd).toString()
                val replacement = if (keyCode == KeyEvent.KEYCODE_L)
                    selected.lowercase(Locale.ROOT)
                else
                    selected.uppercase(Locale.ROOT)
                text.replace(selectionStart, selectionEnd, replacement)
            }
        } else
            return super.onKeyUp(keyCode, event)
        return true
    }

    /**
     * A subscribed user never sees the no-ads item. In the Brazil locale, or with noAdsOverride
     * set, it is always hidden. Otherwise it is also hidden when a ready client reports that
     * subscriptions are unsupported. A null or not-ready client leaves it as the subscription
     * state set it.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.noAdsMenuItem).setVisible(!this.isSubscribedToNoAds)
        menu.findItem(R.id.noAdsMenuItem).setEnabled(!this.isSubscribedToNoAds)
        if (!isBrazilLocale(this) && !this.noAdsOverride) {
            if (this.billingClient != null && this.billingClient!!.isReady
                && this.billingClient!!.isFeatureSupported("subscriptions").responseCode != BillingClient.BillingResponseCode.OK) {
                menu.findItem(R.id.noAdsMenuItem).setVisible(false)
                menu.findItem(R.id.noAdsMenuItem).setEnabled(false)
            }
        } else {
            menu.findItem(R.id.noAdsMenuItem).setVisible(false)
            menu.findItem(R.id.noAdsMenuItem).setEnabled(false)
        }

        super.onPrepareOptionsMenu(menu)
        return true
    }

    /**
     * Reapplies the theme and drawer width, then falls back to looking up the fragments by
     * container id. as? leaves a reference null when the found fragment is of the other type.
     */
    override fun onResume() {
        super.onResume()
        applyThemePreferences(prefs, "prefsTheme")

        adjustDrawerWidth()

        if (scriptEditFragment == null)
            scriptEditFragment = supportFragmentManager.findFragmentById(R.id.scriptpager) as? ScriptEditFragment
        if (scriptViewFragment == null)
            scriptViewFragment = supportFragmentManager.findFragmentById(R.id.scriptpager) as? ScriptViewFragment

        // The flag is consumed once. Returning here also skips the sidebar rebuild, the
        // downloaded-update check and the consent request on this resume.
        if (skipBillingRefresh) {
            skipBillingRefresh = false
            return
        } else if (billingClient == null) {
            // Pending purchases are enabled, so a PENDING purchase can reach onPurchasesUpdated.
            // The connection result goes to BillingSetupListener.
            billingClient = BillingClient.newBuilder(this)
                .setListener(this@DaldaLix)
                .enablePendingPurchases()
                .build()
            billingClient!!.startConnection(BillingSetupListener(this))
        }
        setSidebarStuff()

        // Shows the restart snackbar if an update finished downloading while the activity was not
        // in front.
        try {
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener(UpdateDownloadedHandler(this))
        } catch (e: Exception) {
            Log.e("DaldaLix", "Error checking update manager", e)
        }

        if (gdprManager == null) {
            gdprManager = GDPRManager(this)
            gdprManager!!.requestConsentUpdate()
        }
    }

    /**
     * Handles intents delivered to the running activity, and only once both the script and the
     * view fragment exist. VIEW opens the data URI, going through the on-deck path when the script
     * has unsaved changes. SEARCH records the query as a recent suggestion, stores it as the last
     * search and opens find/replace.
     */
    override fun onNewIntent(intent: Intent) {
        if (script != null) {
            if (scriptViewFragment != null) {
                if ("android.intent.action.VIEW" == intent.action) {
                    scriptViewFragment!!.uri = intent.data
                    if (scriptViewFragment!!.script!!.isModified) { // unsaved changes: let loadOnDeck handle the intent
                        ScriptViewFragment.monLoadOnDeckListener.onLoadOnDeck()
                    } else
                        scriptViewFragment!!.loadScript(intent.data)
                }
                // The edit fragment is dereferenced for every intent that reaches this point, so
                // it must already be set.
                val editFragment = scriptEditFragment!!
                if ("android.intent.action.SEARCH" == intent.action) {
                    intent.getStringExtra(SearchManager.QUERY)?.let { query ->
                        SearchRecentSuggestions(this, "com.daldalix.daldalix.MySuggestionProvider",
                            SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null)
                        editFragment.lastSearch = query
                    }
                    editFragment.showFindReplaceDialog()
                }
            }
        }
        super.onNewIntent(intent)
    }

    /**
     * Ends and drops the billing client unless skipBillingRefresh asks to keep it across this
     * pause, and then releases application resources.
     */
    override fun onPause() {
        super.onPause()

        if (!skipBillingRefresh) {
            if (billingClient != null) {
                if (billingClient!!.isReady)
                    this.billingClient!!.endConnection()
                billingClient = null
            }
        }
        val applicationProperties = DaldaLixApplication.Companion
        synchronized(applicationProperties) {
        }
        applicationProperties.releaseResources()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The script source and html are kept in the preferences rather than the bundle
        val editor = PreferenceManager.getDefaultSharedPreferences(application.baseContext).edit()
        // Both edits are applied asynchronously, and onCreate reads them back and removes them
        // when the activity is recreated.
        editor.putString("parceledScriptSource", script!!.text)
        editor.apply()
        editor.putString("parceledScriptHtml", script!!.output)
        editor.apply()
        // The bundle keeps only the parceled script. If parceling throws, the error is logged and
        // super.onSaveInstanceState is not reached.
        try {
            outState.putParcelable("theScript", this.script)
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
            Log.e("DaldaLix", e.toString())
        }

    }

    /**
     * Switches the full-screen wait overlay on the main thread, so billing callbacks can call it
     * from any thread.
     */
    fun setWaitScreen(show: Boolean) {
        MainScope().launch {
            mainBinding.screenWait.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Refreshes the edit page after a script loads. Fountain and Markdown clear the undo history,
     * mark the script saved and unmodified, and show the editor with a type-specific hint. Any
     * other type hides the editor, shows the read-only panel with a lock warning if needed, and
     * hides the editing menu items. saveItem being non-null is taken to mean that the other menu
     * items exist as well.
     */
    override fun onScriptUpdated() {

        if (scriptEditFragment != null) {
            if (scriptEditFragment!!.script!!.type == Script.ScriptTypes.FOUNTAIN) {
                scriptEditFragment!!.undoRedo.clearHistory()
                scriptEditFragment!!.script!!.isSaved = true
                scriptEditFragment!!.script!!.isModified = false
                scriptEditFragment!!.editText.visibility = View.VISIBLE
                scriptEditFragment!!.editText.hint = scriptEditFragment!!.resources.getString(R.string.newScriptHelpHint)
                scriptEditFragment!!.binding!!.scriptEditScrollView.visibility = View.VISIBLE
                scriptEditFragment!!.binding!!.nonFountain.visibility = View.GONE
                scriptEditFragment!!.binding!!.editSeekbar.setEnabled(true)
                scriptEditFragment!!.editorMode = 0
                if (scriptEditFragment!!.saveItem != null) {
                    scriptEditFragment!!.saveItem!!.isEnabled = false
                    scriptEditFragment!!.saveButton!!.setImageDrawable(ContextCompat.getDrawable(scriptEditFragment!!.requireActivity(), R.drawable.ic_menu_save))
                    scriptEditFragment!!.newItem!!.isEnabled = true
                    scriptEditFragment!!.findItem!!.isEnabled = true
                    scriptEditFragment!!.redoItem!!.isVisible = true
                    scriptEditFragment!!.undoItem!!.isVisible = true
                }
                scriptEditFragment!!.saveButton?.visibility = View.VISIBLE
                scriptEditFragment!!.requireActivity().invalidateOptionsMenu()
                if (scriptEditFragment!!.isKeyboardWanted()) {
                    scriptEditFragment!!.showKeyboard()
                }
            } else if (scriptEditFragment!!.script!!.type == Script.ScriptTypes.MARKDOWN) {
                scriptEditFragment!!.undoRedo.clearHistory()
                scriptEditFragment!!.script!!.isSaved = true
                scriptEditFragment!!.script!!.isModified = false
                scriptEditFragment!!.editText.visibility = View.VISIBLE
                scriptEditFragment!!.editText.hint = scriptEditFragment!!.getString(R.string.empty_markdown)
                scriptEditFragment!!.binding!!.scriptEditScrollView.visibility = View.VISIBLE
                scriptEditFragment!!.binding!!.nonFountain.visibility = View.GONE
                scriptEditFragment!!.binding!!.editSeekbar.setEnabled(true)
                scriptEditFragment!!.editorMode = 0
                if (scriptEditFragment!!.saveItem != null) {
                    scriptEditFragment!!.saveItem!!.isEnabled = false
                    scriptEditFragment!!.saveButton!!.setImageDrawable(ContextCompat.getDrawable(scriptEditFragment!!.requireActivity(), R.drawable.ic_menu_save))
                    scriptEditFragment!!.newItem!!.isEnabled = true
                    scriptEditFragment!!.findItem!!.isEnabled = true
                    scriptEditFragment!!.redoItem!!.isVisible = true
                    scriptEditFragment!!.undoItem!!.isVisible = true
                }
                scriptEditFragment!!.saveButton?.visibility = View.VISIBLE
                scriptEditFragment!!.requireActivity().invalidateOptionsMenu()
                if (scriptEditFragment!!.isKeyboardWanted()) {
                    scriptEditFragment!!.showKeyboard()
                }
            } else {    // Other script types are shown read-only
                scriptEditFragment!!.binding!!.nonFountain.visibility = View.VISIBLE
                if (scriptEditFragment!!.script!!.isLocked)
                    scriptEditFragment!!.binding!!.lockedWarning.visibility = View.VISIBLE
                else
                    scriptEditFragment!!.binding!!.lockedWarning.visibility = View.GONE
                scriptEditFragment!!.editText.visibility = View.GONE
                scriptEditFragment!!.binding!!.scriptEditScrollView.visibility = View.GONE
                scriptEditFragment!!.binding!!.editSeekbar.setEnabled(false)
                scriptEditFragment!!.script!!.isModified = false
                scriptEditFragment!!.script!!.isSaved = true
                if (scriptEditFragment!!.saveItem != null) {
                    scriptEditFragment!!.redoItem!!.isVisible = false
                    scriptEditFragment!!.undoItem!!.isVisible = false
                    scriptEditFragment!!.saveItem!!.isVisible = false
                    scriptEditFragment!!.newItem!!.isVisible = false
                    scriptEditFragment!!.renumberItem!!.isVisible = false
                    scriptEditFragment!!.sceneNumberingItem!!.isVisible = false
                    scriptEditFragment!!.saveHistoryItem!!.isVisible = false
                    scriptEditFragment!!.shareItem!!.isVisible = false
                    scriptEditFragment!!.clamDigItem!!.isVisible = false
                }
                scriptEditFragment!!.saveButton?.visibility = View.GONE
            }
            scriptEditFragment!!.requireActivity().invalidateOptionsMenu()
            scriptEditFragment!!.refreshMenu()
        }
    }

    // The inline versions of jobs that OfferDetailsListener, SettingsChangeListener, AppUpdateAvailableHandler,
    // MainMenuProvider, BillingSetupListener and UpdateDownloadedHandler do in full; kept, no longer called.
    private fun queryOffersInline(params: QueryProductDetailsParams, dialog: AlertDialog) {
        // Shows the popup only when the query succeeds with at least one product. Work is posted
        // to the UI thread before the dialog is touched.
        billingClient!!.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            runOnUiThread {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty())
                    dialog.show()
                else
                    showError(getString(R.string.error_ad_disabling_not_available))
            }
        }
    }

    private fun registerThemePreferencesInline() {
        // Sends every preference change to applyThemePreferences with the changed key.
        prefs.registerOnSharedPreferenceChangeListener { sharedPreferences, key ->
            applyThemePreferences(sharedPreferences, key)
        }
    }

    /**
     * Starts a flexible update only when one is available and flexible updates are allowed. The
     * registered listener shows the restart snackbar once the download completes, and request code
     * 0 is the code that onActivityResult checks.
     */
    private fun startFlexibleUpdateInline() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                installStateUpdatedListener = InstallStateUpdatedListener { state ->
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        showUpdateDownloadedSnackbar()
                    }
                }
                appUpdateManager.registerListener(installStateUpdatedListener)
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 0)
            }
        }
    }

    private fun addMenuProviderInline() {
        addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.main_menu, menu)
            }

            // Only the no-ads item is handled here. Returning false lets other menu handlers
            // process the remaining items.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == R.id.noAdsMenuItem) {
                    showRemoveAdsDialog()
                    return true
                }
                return false
            }
        })
    }

    private fun startBillingConnectionInline() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // On a successful connection, queries subscription purchases, takes orderId
                    // from the first purchase whose product id contains ds_no_ads, and feeds the
                    // result into onPurchasesUpdated as if it were an update.
                    billingClient?.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    ) { result, purchases ->
                        orderId = findPurchaseBySku("ds_no_ads", purchases)?.orderId
                        onPurchasesUpdated(result, purchases)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun checkUpdateDownloadedInline() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Shows the restart snackbar if Play Core reports that an update was already downloaded.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateDownloadedSnackbar()
            }
        }
    }

    companion object {

        /**
         * Set in onCreate to the activity itself. isChromebook checks whether it is initialized
         * before use.
         */
        lateinit var appContext: Context

        /**
         * Returns the first purchase in list order that has a product id containing sku as a
         * substring. For example, "ds_no_ads" matches "ds_no_ads_basic_sub". An empty list returns
         * null, and a null list throws at the !!.
         */
        fun findPurchaseBySku(sku: String, purchases: List<Purchase>?): Purchase? {
            for (purchase in purchases!!) {
                for (product in purchase.products) {
                    if (product.contains(sku)) return purchase
                }
            }

            return null
        }

        /**
         * Turns an ISO-8601 period such as "P1M" or "P3M" into text. As an adjective these give
         * "Monthly" and "3-Month", and as a noun "month" and "3 months". Parts are joined without
         * separators, so "P1Y2M" gives "Annual2-Month". Any string containing a P matches, since
         * every part is optional, and only a string without one returns "UNKNOWN PERIOD".
         */
        fun formatPeriod(period: String, asAdjective: Boolean): String {
            val regExPeriod = Regex("""(-)?P(?:([.,\d]+)Y)?(?:([.,\d]+)M)?(?:([.,\d]+)W)?=?(?:([.,\d]+)D)?""")
            val matchResult = regExPeriod.find(period)
            if (matchResult != null) {
                val values = matchResult.groupValues
                val year = values[2]
                val month = values[3]
                val week = values[4]
                val day = values[5]
                var retPeriod = ""
                if (asAdjective) {
                    if (year != "") {
                        if (year == "1") retPeriod += "Annual"
                        else
                            retPeriod += "$year-Year"
                    }
                    if (month != "") {
                        if (month == "1") retPeriod += "Monthly"
                        else
                            retPeriod += "$month-Month"
                    }
                    if (week != "") {
                        if (week == "1") retPeriod += "Weekly"
                        else
                            retPeriod += "$week-Week"
                    }
                    if (day != "") {
                        if (day == "1") retPeriod += "Daily"
                        else
                            retPeriod += "$day-Day"
                    }
                } else {
                    if (year != "") {
                        if (year == "1") retPeriod += "year"
                        else
                            retPeriod += "$year years"
                    }
                    if (month != "") {
                        if (month == "1") retPeriod += "month"
                        else
                            retPeriod += "$month months"
                    }
                    if (week != "") {
                        if (week == "1") retPeriod += "week"
                        else
                            retPeriod += "$week weeks"
                    }
                    if (day != "") {
                        if (day == "1") retPeriod += "day"
                        else
                            retPeriod += "$day days"
                    }
                }
                return retPeriod
            } else
                return "UNKNOWN PERIOD"
        }

        /**
         * Opens uri in a Custom Tab coloured with the action-bar colour, with fade animations and
         * the app as referrer. The colour scheme is registered only for the current night mode. An
         * ActivityNotFoundException is logged instead of shown.
         */
        fun openCustomTab(activity: FragmentActivity, uri: String) {
            try {
                val builder = CustomTabColorSchemeParams.Builder()
                // or -0x1000000 sets the alpha byte to 0xFF, making the navigation bar and toolbar
                // colours opaque. The secondary toolbar colour is used as stored.
                builder.setNavigationBarColor(ContextCompat.getColor(
                    activity,
                    R.color.DSActionBarColorPrimary
                ) or -0x1000000)
                builder.setToolbarColor(ContextCompat.getColor(
                    activity,
                    R.color.DSActionBarColorPrimary
                ) or -0x1000000)
                builder.setSecondaryToolbarColor(ContextCompat.getColor(
                    activity,
                    R.color.DSActionBarColorPrimary
                ))
                val colorSchemeParams = builder.build()
                // Color scheme
                val intentBuilder = CustomTabsIntent.Builder()
                intentBuilder.setShowTitle(true)
                intentBuilder.setStartAnimations(activity, R.anim.fadeout, R.anim.fadein)
                val intentOptions = ActivityOptionsCompat.makeCustomAnimation(
                    activity, R.anim.fadeout,
                    R.anim.fadein
                )
                val uiMode = activity.resources.configuration.uiMode
                val myPrefsTheme: Int =
                    when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                        Configuration.UI_MODE_NIGHT_NO -> CustomTabsIntent.COLOR_SCHEME_LIGHT
                        Configuration.UI_MODE_NIGHT_YES -> CustomTabsIntent.COLOR_SCHEME_DARK
                        else -> CustomTabsIntent.COLOR_SCHEME_SYSTEM
                    }
                intentBuilder.setColorSchemeParams(myPrefsTheme, colorSchemeParams)
                val customTabsIntent = intentBuilder.build()
                val intent = customTabsIntent.intent
                intent.putExtra(
                    CustomTabsIntent.EXTRA_EXIT_ANIMATION_BUNDLE,
                    intentOptions.toBundle()
                )
                val versionCode = Build.VERSION.SDK_INT
                if (versionCode >= 22)
                    customTabsIntent.intent.putExtra(
                        Intent.EXTRA_REFERRER,
                        Uri.parse("android-app://com.daldalix.daldalix")
                    )
                customTabsIntent.intent.data = Uri.parse(uri)
                ContextCompat.startActivity(
                    activity,
                    customTabsIntent.intent,
                    customTabsIntent.startAnimationBundle
                )
            } catch (e: ActivityNotFoundException) {
                Log.e("DaldaLix", e.toString())
            }
        }

        /**
         * Linear scan that returns true on the first element equal to key. An empty array gives
         * false.
         */
        fun containsInt(array: IntArray, key: Int): Boolean {
            for (i in array) {
                if (i == key) {
                    return true
                }
            }
            return false
        }

        /**
         * Reports a Chromebook from the ARC system features, from a device name ending in _cheets
         * or starting with cheets_, or from a model containing sdk_gpc_. It returns false before
         * onCreate has set appContext.
         */
        fun isChromebook(): Boolean {
            if (!::appContext.isInitialized) return false
            if (appContext.packageManager.hasSystemFeature("org.chromium.arc") || appContext.packageManager.hasSystemFeature("org.chromium.arc.device_management"))
                return true
            else {
                val device = Build.DEVICE
                if (device != null && Regex(".+_cheets|cheets_.+").matches(device)) {
                    return true
                } else {
                    val model = Build.MODEL
                    if (model != null && model.contains("sdk_gpc_")) {
                        return true
                    }
                }
            }
            return false
        }

        @Suppress("DEPRECATION")
        fun isBrazilLocale(c: Context): Boolean {
            val config = c.resources.configuration
            val locale: Locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val locales = config.locales
                locale = if (locales.size() > 0) locales.get(0) else return false
            } else
                locale = config.locale
            return locale.isO3Country == "BRA"
        }
    }
}
