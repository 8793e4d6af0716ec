package com.daldalix.daldalix

/**
 * Only reapplies the fragment's fullscreen setting; no other work here.
 */
fun scriptViewFragmentLoadWebView1(scriptViewFragment: ScriptViewFragment) {
    scriptViewFragment.applyFullscreen()
}
