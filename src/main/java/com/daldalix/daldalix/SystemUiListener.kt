package com.daldalix.daldalix

import android.view.View
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * System UI visibility change listener
 */
class SystemUiListener(private val fragment: ScriptViewFragment) : View.OnSystemUiVisibilityChangeListener {
    /**
     * A cleared hide-navigation flag means the bar is visible again, so the UI check reruns on the
     * main thread.
     */
    override fun onSystemUiVisibilityChange(visibility: Int) {
        // Detect when the navigation bar is on
        if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0){
            MainScope().launch {
                reapplyFullscreen(fragment)
            }
        }
    }

}
