/*
 * Robolectric tests of the DaldaLix activity: its tabs and toolbar, opening a VIEW intent's file,
 * the side-sheet drawer, the remove-ads offer, purchase checks, the unsaved-changes prompt on
 * back, and the Ctrl+1 shortcut. Terms are marked agreed before each test. The billing test lists
 * are static, so they are cleared after each test; otherwise they would outlive it.
 */
package com.daldalix.daldalix

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.sidesheet.SideSheetBehavior
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun agree() {
        // commit writes at once, so the activity built next reads the agreement.
        prefs.edit().putBoolean("TaCAgreed", true).commit()
    }

    @After
    fun resetBilling() {
        BillingClient.testPurchases.clear()
        BillingClient.testProductDetails.clear()
    }

    /** Starts DaldaLix as the launcher or another app's VIEW intent does. */
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): DaldaLix {
        // setup runs the activity through create, start and resume and makes it visible; idle then
        // runs the main-looper work it queued.
        val activity = Robolectric.buildActivity(DaldaLix::class.java, intent).setup().get()
        idle()
        return activity
    }

    @Test
    fun mainScreenShowsReadAndEditTabsUnderTheToolbar() {
        val activity = start()
        val tabs = activity.mainBinding.pagerTabs
        assertEquals(listOf("Read", "Edit"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals("DaldaLix", activity.supportActionBar!!.title.toString())
        assertEquals(0, activity.mainBinding.scriptpager.currentItem)
    }

    @Test
    fun viewIntentOpensItsFile() {
        val file = File(app.filesDir, "scene.fountain")
        file.writeText("INT. HOUSE - DAY\n\nBob enters.\n")
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, DaldaLix::class.java))
        // waitFor returns quietly when its rounds run out, so the assertions below are what fail
        // if the text never loads.
        waitFor { activity.script!!.text.contains("Bob enters.") }
        assertEquals(Uri.fromFile(file), activity.scriptViewFragment!!.uri)
        assertTrue(activity.script!!.text.contains("Bob enters."))
    }

    @Test
    fun drawerRowsStartAboutAndSettings() {
        val activity = start()
        val drawer = SideSheetBehavior.from(activity.mainBinding.drawer)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertEquals(SideSheetBehavior.STATE_EXPANDED, drawer.state)
        val list = activity.mainBinding.leftDrawer
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // Advances the main looper by a second, so work due within that time runs before the About
        // start and the hidden drawer are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(SideSheetBehavior.STATE_HIDDEN, drawer.state)
        // Checked without idling, so the Settings start must happen inside the click itself.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun removeAdsShowsTheOffersDialogWithTheFailureText() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.noAdsMenuItem)
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing && activity.purchaseitempopupBinding.root.isShown)
        // The popup's message holds the inventory failure text, compared after trimming
        // surrounding whitespace.
        assertEquals("Failed to query inventory: 4", activity.purchaseitempopupBinding.messageText.text.toString().trim())
    }

    @Test
    fun unverifiedPurchasesLeaveAdsOn() {
        val json = """{"orderId":"GPA.1","productIds":["ds_no_ads_basic_sub"],"purchaseState":1,"purchaseToken":"t"}"""
        // The purchase is queued before start, so the first purchase query returns it. Its
        // signature is not accepted, so the no-ads flag stays off.
        BillingClient.testPurchases.add(Purchase(json, "bm90IHNpZ25lZA=="))
        val activity = start()
        assertFalse(activity.isSubscribedToNoAds)
        // The same purchase arriving through the update callback must not turn the flag on either.
        BillingClient.testPurchasesUpdated(listOf(Purchase(json, "bm90IHNpZ25lZA==")))
        idle()
        assertFalse(activity.isSubscribedToNoAds)
    }

    @Test
    fun backWithUnsavedEditsShowsThePrompt() {
        // With autoSave off, the appended text stays unsaved, so back shows the prompt instead of
        // finishing.
        prefs.edit().putBoolean("autoSave", false).commit()
        val activity = start()
        activity.mainBinding.scriptpager.currentItem = 1
        activity.scriptEditFragment!!.editText.append("EXT. BEACH - NIGHT\n")
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals(app.getString(R.string.dialog_unsaved_changes), title.text.toString())
    }

    @Test
    fun ctrl1SwitchesBetweenReadAndEdit() {
        val activity = start()
        val ctrl1 = KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0, KeyEvent.META_CTRL_ON)
        // The same Ctrl+1 key-up, sent twice, flips the pager from Read to Edit and back.
        activity.onKeyUp(KeyEvent.KEYCODE_1, ctrl1)
        assertEquals(1, activity.mainBinding.scriptpager.currentItem)
        activity.onKeyUp(KeyEvent.KEYCODE_1, ctrl1)
        assertEquals(0, activity.mainBinding.scriptpager.currentItem)
    }
}
