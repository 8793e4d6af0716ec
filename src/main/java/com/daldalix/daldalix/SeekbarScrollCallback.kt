/*
 * Mirrors web view scrolling onto the seek bar and records the scroll fraction in
 * lastProgressPercent; isUserScrolling stays true during the update so ScriptSeekBarListener
 * ignores it.
 */
package com.daldalix.daldalix

import android.util.Log

class SeekbarScrollCallback(private val scriptViewFragment: ScriptViewFragment) :
    ScriptWebView.OnScrollChangedCallback {
    override fun onScrolled(position: Int) {
        try {
            scriptViewFragment.isUserScrolling = true
            scriptViewFragment.binding!!.let { binding ->
                binding.seekbar.max =
                    (binding.scriptView.contentHeight * scriptViewFragment.zoomScale).toInt()
                // Avoids dividing by a zero max.
                if (binding.seekbar.max != 0) {
                    scriptViewFragment.lastProgressPercent =
                        (position.toDouble()) / binding.seekbar.max
                }
                // For example, position 100 with a measured height of 500 and a content height of
                // 2000 gives 100 + 25 = 125; a zero contentHeight throws here, and the catch logs
                // it.
                binding.seekbar.progress =
                    position + (position * binding.scriptView.measuredHeight / binding.scriptView.contentHeight)
            }
        } catch (e: Exception) {
            Log.e("DaldaLix/SVF", "Seekbar error!", e)
        }
        scriptViewFragment.isUserScrolling = false
    }
}
