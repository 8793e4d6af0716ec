package com.daldalix.daldalix

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.InstallStatus

/**
 * Handles an AppUpdateInfo that lets us know that a new update has completely downloaded
 */
class UpdateDownloadedHandler(private val activity: DaldaLix): (AppUpdateInfo) -> Unit {
    override fun invoke(appInfo: AppUpdateInfo) {
        // Any other install status is ignored, so the snackbar appears only once the download has
        // finished.
        if(appInfo.installStatus() == InstallStatus.DOWNLOADED) {
            activity.showUpdateDownloadedSnackbar()
        }
    }
}
