/*
 * Calls the fragment's applyFullscreen again, with a body identical to applyFullscreenOnLoad.
 */
package com.daldalix.daldalix

fun reapplyFullscreen(scriptViewFragment: ScriptViewFragment) {
    scriptViewFragment.applyFullscreen()
}
