/*
 * Drives the script view from the seek bar: progress scrolls the view, and user drags are also
 * reported to the activity as a fraction.
 */
package com.daldalix.daldalix

import android.widget.SeekBar

class ScriptSeekBarListener(private val scriptViewFragment: ScriptViewFragment) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Skips updates that SeekbarScrollCallback triggers while mirroring a scroll, so they do
        // not cause a feedback loop.
        if (scriptViewFragment.isUserScrolling) return
        scriptViewFragment.binding!!.scriptView.scrollTo(0, progress)
        // Only user drags are forwarded, as progress over max, e.g. 500 of 2000 gives 0.25.
        if (fromUser) {
            (scriptViewFragment.requireActivity() as DaldaLix).applySeekPosition(
                progress.toDouble() / scriptViewFragment.binding!!.seekbar.max, 0
            )
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Max becomes the scaled content height minus the scaled viewport height, which is the
        // furthest scroll offset.
        val max =
            (scriptViewFragment.binding!!.scriptView.contentHeight * scriptViewFragment.zoomScale).toInt()
        val min =
            (scriptViewFragment.binding!!.scriptView.height * scriptViewFragment.zoomScale).toInt()
        val height = max - min
        scriptViewFragment.binding!!.seekbar.max = height
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        scriptViewFragment.isUserScrolling = false
    }
}
