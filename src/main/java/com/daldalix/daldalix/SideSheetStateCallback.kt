/*
 * Responds to side sheet state changes. It restyles the cheat sheet web view's text and background
 * colours for the current night mode, then tints the toolbar's home icon to show whether the sheet
 * is open. JavaScript is enabled only around the style scripts and disabled afterwards. Slide
 * progress is ignored.
 */
package com.daldalix.daldalix

import android.content.res.Configuration
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback

class SideSheetStateCallback(private val activity: DaldaLix): SideSheetCallback() {
    override fun onSlide(sideSheet: View, slideOffset: Float) {
        //do nothing
    }

    override fun onStateChanged(sideSheet: View, newState: Int) {
        //restyle the web view for the current night mode, then re-tint the lightbulb icon based on whether the side sheet is shown
        activity.mainBinding.cheatsheet.settings.javaScriptEnabled = true
        // Masking uiMode keeps only the night bits; an undefined night mode matches neither
        // branch, so the page colours are left unchanged.
        val nightMode = (activity.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK)
        when (nightMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                activity.mainBinding.cheatsheet.evaluateJavascript(
                    "document.body.style.color='#33691E'",
                    null
                )
                activity.mainBinding.cheatsheet.evaluateJavascript(
                    "document.body.style.backgroundColor=\"#EEEEEE\"",
                    null
                )
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                activity.mainBinding.cheatsheet.evaluateJavascript(
                    "document.body.style.color=\"#EEEEEE\"",
                    null
                )
                activity.mainBinding.cheatsheet.evaluateJavascript(
                    "document.body.style.backgroundColor=\"#121212\"",
                    null
                )
            }
        }
        activity.mainBinding.cheatsheet.settings.javaScriptEnabled = false
        // The icon resource is loaded again on every state change. It is tinted with the floating
        // action button colour in every state except hidden, where it is tinted white.
        val drawable = ContextCompat.getDrawable(activity, R.drawable.baseline_tips_and_updates_24)!!
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(
                activity,
                if (newState != SideSheetBehavior.STATE_HIDDEN) R.color.floating_action_button else android.R.color.white
            )
        )
        val supportActionBar = activity.supportActionBar!!
        supportActionBar.setHomeAsUpIndicator(drawable)
    }

}
