package com.daldalix.daldalix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// re-enable the dig button on the main thread once digging is done
class DigAgainCompletionHandler(val activity: ClamDiggerActivity) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // The throwable is ignored; the button change is posted to the main dispatcher because
        // Android views must be touched on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            activity.clamdiggerMainBinding.clamDiggerDigAgainButton.isEnabled = true
        }
    }
}
