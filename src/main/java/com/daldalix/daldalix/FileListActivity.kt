/*
 * Shows the file list screen with a banner ad. onCreate inflates the layout, finds the three
 * required child views by id and builds the binding from them. It then calls updateAdView, which
 * asks AdLoader for a new AdView in the ad layout. The AdView reference is replaced on each
 * configuration change and is paused, resumed and destroyed with the activity lifecycle.
 */
package com.daldalix.daldalix

import android.os.Bundle
import android.content.res.Configuration
import android.view.MenuItem
import android.widget.TableLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.VectorEnabledTintResources
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBindings
import com.daldalix.daldalix.databinding.FilelistBinding
import com.google.android.gms.ads.AdView
import com.google.android.material.textview.MaterialTextView

class FileListActivity : AppCompatActivity() {
    // Make it a lateinit
    lateinit var adViewFL: AdView
    private lateinit var filelistBinding: FilelistBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VectorEnabledTintResources.setCompatVectorFromResourcesEnabled(true)
        val view = this.layoutInflater.inflate(R.layout.filelist, null, false)
        // The ID of the view that is being looked up, reported if it is missing
        var missingViewId = R.id.adViewFLLayout
        // Each lookup sets missingViewId first, so a null result reports the view that failed; if
        // statusview is missing, the message names R.id.statusview.
        val adViewFLLayout: CoordinatorLayout? = ViewBindings.findChildViewById(view, R.id.adViewFLLayout) // viewBinding
        if (adViewFLLayout != null) {
            missingViewId = R.id.filelist
            val filelist: FragmentContainerView? = ViewBindings.findChildViewById(view, R.id.filelist) // viewBinding
            if (filelist != null) {
                missingViewId = R.id.statusview
                val statusView: MaterialTextView? = ViewBindings.findChildViewById(view, R.id.statusview) // viewBinding
                if (statusView != null) {
                    // The cast requires the root of the filelist layout to be a TableLayout.
                    this.filelistBinding = FilelistBinding(view as TableLayout, adViewFLLayout, filelist, statusView)
                    this.setContentView(view)

                    // actionbar
                    val actionbar = this.supportActionBar
                    // set back button
                    if(actionbar != null) {
                        actionbar.setDisplayHomeAsUpEnabled(true)
                        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    }
                    // Must follow the binding assignment, since updateAdView reads the ad layout
                    // from it.
                    this.updateAdView()
                    return
                }
            }
        }

        // Reached only when a lookup returned null; getResourceName turns the id into its
        // package:type/name form for the message.
        val missingId = view.resources.getResourceName(missingViewId)

        throw NullPointerException("Missing required view with ID: $missingId")
    }

    fun updateAdView(){
        // Ads are hidden only when the isSubscribedToNoAds extra is exactly "true"; a missing
        // extra or any other value loads a banner.
        this.adViewFL = AdLoader.addBannerAd(this, this.filelistBinding.adViewFLLayout, this.getString(R.string.ad_unit_file_choose_banner), this.getIntent().getStringExtra("isSubscribedToNoAds") != null && "true" == this.getIntent().getStringExtra("isSubscribedToNoAds"))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Delete and reload the ad view
        updateAdView()
        super.onConfigurationChanged(newConfig);
    }

    public override fun onDestroy() {
        DaldaLixApplication.releaseResources()
        this.adViewFL.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item);
    }

    public override fun onPause() {
        DaldaLixApplication.releaseResources()
        this.adViewFL.pause();
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        this.adViewFL.resume()
    }
}
