/*
 * When the script view stops scrolling, reports its scroll offset to the DaldaLix activity as a
 * fraction of the seekbar's max; for example, scrollY 750 over max 1500 gives 0.5.
 */
package com.daldalix.daldalix

class ScrollStoppedSeekReporter(private val scriptViewFragment: ScriptViewFragment) :
    ScriptWebView.OnScrollStoppedListener {
    override fun onScrollStopped() {
        // ScriptSeekBarListener ignores progress changes while this flag is set.
        scriptViewFragment.isUserScrolling = true
        // requireActivity throws when detached, so nothing is reported then.
        if (scriptViewFragment.isAdded) {
            (scriptViewFragment.requireActivity() as DaldaLix).applySeekPosition(
                scriptViewFragment.binding!!.scriptView.scrollY
                    .toDouble() /
                        scriptViewFragment.binding!!.seekbar.max, 0
            )
        }
        scriptViewFragment.isUserScrolling = false
    }
}
