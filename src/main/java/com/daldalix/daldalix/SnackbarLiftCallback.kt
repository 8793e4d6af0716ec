/*
 * Keeps the scroll buttons and seek bar clear of a snackbar: when it shows they slide up by its
 * height over 30 ms, and when it is dismissed they animate back. The binding is null-checked, so
 * callbacks after the view is gone do nothing.
 */
package com.daldalix.daldalix

import com.google.android.material.snackbar.Snackbar

class SnackbarLiftCallback(private val scriptViewFragment: ScriptViewFragment) :
    Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
        // Zero translation restores each view's layout position, and because no duration is set,
        // the default animator duration applies.
        scriptViewFragment.binding?.let { binding ->
            binding.scrollUpButton.animate().translationY(0f).start()
            binding.scrollDownButton.animate().translationY(0f).start()
            binding.scrollUpLeftButton.animate().translationY(0f).start()
            binding.scrollDownLeftButton.animate().translationY(0f).start()
            binding.seekbar.animate().translationY(0f).start()
        }
    }

    override fun onShown(sb: Snackbar) {
        // A negative translation moves views upward, e.g. a 144-pixel snackbar shifts each view by
        // -144.
        scriptViewFragment.binding?.let { binding ->
            binding.scrollUpButton.animate().translationY(-sb.view.height.toFloat())
                .setDuration(30L).start()
            binding.scrollDownButton.animate().translationY(-sb.view.height.toFloat())
                .setDuration(30L).start()
            binding.scrollUpLeftButton.animate().translationY(-sb.view.height.toFloat())
                .setDuration(30L).start()
            binding.scrollDownLeftButton.animate().translationY(-sb.view.height.toFloat())
                .setDuration(30L).start()
            binding.seekbar.animate().translationY(-sb.view.height.toFloat()).setDuration(30L)
                .start()
        }
    }
}
