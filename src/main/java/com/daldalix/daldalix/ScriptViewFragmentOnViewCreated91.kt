package com.daldalix.daldalix

fun scriptViewFragmentOnViewCreated91(scriptViewFragment: ScriptViewFragment) {
    // Only reapplies the fragment's fullscreen setting; nothing else happens here.
    scriptViewFragment.applyFullscreen()
}
