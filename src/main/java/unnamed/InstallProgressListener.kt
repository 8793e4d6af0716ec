/*
 * Reacts to in-app update install state changes by showing snackbars on the app's main view. A
 * finished download calls one DaldaLix snackbar method, and a failed or canceled one calls
 * another. Each downloading update builds a short progress snackbar with white text and a tinted
 * background. Any other status is ignored.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import androidx.core.content.ContextCompat
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

class InstallProgressListener(val app: DaldaLix) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        // install status: 2 downloading, 11 downloaded, 5 failed, 6 canceled
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED ->
                app.showUpdateDownloadedSnackbar()
            InstallStatus.DOWNLOADING -> {
                val bytesDownloaded = state.bytesDownloaded()
                val totalBytesToDownload = state.totalBytesToDownload()
                // Show update download progress.
                var snackbar: Snackbar? = null
                // e keeps a failure from make() so the else branch below can log it; it stays null
                // when make() succeeds.
                var e: Exception? = null
                try {
                    // The percentage is computed as a double, e.g. 250 of 1000 bytes gives 25.0;
                    // with a total of zero the double division does not throw but gives NaN or
                    // Infinity.
                    snackbar = Snackbar
                        .make(app.mainBinding.root,
                            String.format(app.getString(R.string.update_downloading),
                                100 * (bytesDownloaded.toDouble() / totalBytesToDownload)), Snackbar.LENGTH_SHORT)
                } catch (e1: Exception) {
                    e = e1
                }
                if (snackbar != null && e == null) {
                    val snackbarView = (snackbar.view
                            as Snackbar.SnackbarLayout)
                    // A cast or styling failure skips the rest of this block, including show(), and
                    // is logged instead.
                    try {
                        // The first child of the snackbar layout is cast to SnackbarContentLayout
                        // to reach the message view that gets the white text.
                        val innerText = snackbarView.getChildAt(0)
                                as SnackbarContentLayout
                        (innerText.messageView).setTextColor(Color.WHITE)
                        snackbarView.setBackgroundTintList(
                            ColorStateList.valueOf(ContextCompat.getColor(
                                app,
                                R.color.floating_action_button)))
                        snackbar.show()
                    } catch (e1: Exception) {
                        e = e1
                        Log.e("DaldaLix",
                            app.getString(R.string.error_showing_snackbar)
                                    + " downloading", e)
                    }
                } else {
                    // Reached when make() threw, so that exception is logged with the same message
                    // as a styling failure.
                    Log.e("DaldaLix",
                        app.getString(R.string.error_showing_snackbar)
                                + " downloading", e)
                }
            }
            InstallStatus.FAILED,
            InstallStatus.CANCELED -> app.showUpdateFailedSnackbar()
            else -> {}
        }
    }
}
