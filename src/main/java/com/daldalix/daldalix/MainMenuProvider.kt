/*
 * Supplies the activity's main menu. It inflates the menu when it is created and sends selections
 * of the home, settings, no-ads and about items to actions on the activity.
 */
package com.daldalix.daldalix

import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider

/**
 * Provides our main menu
 */
class MainMenuProvider(private val activity: DaldaLix): MenuProvider {
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        try {
            // Each handled item returns true; an unrecognised id, or an exception thrown by any
            // action, falls through to return false.
            when (menuItem.itemId) {
                android.R.id.home -> {
                    activity.toggleDrawer()
                    return true
                }
                R.id.settings -> {
                    activity.startSettingsActivity()
                    return true
                }
                R.id.noAdsMenuItem -> {
                    // The no-ads item is still reported as handled when there is no billing
                    // client, even though no dialog opens.
                    if (activity.billingClient != null) {
                        activity.showRemoveAdsDialog()
                    }
                    return true
                }
                R.id.about -> {
                    activity.startAboutActivity()
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(activity.getString(R.string.error), e.toString())
        }
        return false
    }

    override fun onPrepareMenu(menu: Menu) {
        //do nothing
    }

    override fun onMenuClosed(menu: Menu){
        //do nothing
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.main_menu, menu)
    }
}
