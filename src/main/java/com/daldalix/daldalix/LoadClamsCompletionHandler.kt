package com.daldalix.daldalix

import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// re-enable the dig button and load the preferences once loading is done
class LoadClamsCompletionHandler(val activity: ClamDiggerActivity) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Only this button change goes to the main thread; prefs and the about check run on the
        // calling thread.
        CoroutineScope(Dispatchers.Main).launch {
            activity.clamdiggerMainBinding.clamDiggerDigAgainButton.isEnabled = true
        }
        // prefs is first assigned here, so anything reading activity.prefs depends on this handler
        // having run.
        activity.prefs = PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
        // first-time use?  show about
        if (!activity.prefs.getBoolean("sawAboutClam", false)) {
            activity.showAbout()
        }
    }
}
