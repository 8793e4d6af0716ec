/*
 * After suspending three seconds, shows the Brazil notice to no-ads subscribers while
 * sawBrazilNotice is still false.
 */
package com.daldalix.daldalix

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ScriptViewDialogClickListener

// Show notice for Brazilian subscriptions
suspend fun showBrazilNoticeIfUnseen(scriptViewFragment: ScriptViewFragment) {
    delay(3000)
    if ((scriptViewFragment.requireActivity() as DaldaLix).isSubscribedToNoAds) {
        if (!scriptViewFragment.prefs.getBoolean("sawBrazilNotice", false)) {
            val onClickListener = ScriptViewDialogClickListener(scriptViewFragment, 3)
            // MainScope dispatches the dialog onto the main thread.
            MainScope().launch {
                showBrazilNotice(scriptViewFragment, onClickListener)
            }
        }
    }
}
