/*
 * Forwards straight to the given fragment's applyFullscreen and adds no logic.
 */
package com.daldalix.daldalix

fun applyFullscreenOnLoad(scriptViewFragment: ScriptViewFragment) {
    scriptViewFragment.applyFullscreen()
}
