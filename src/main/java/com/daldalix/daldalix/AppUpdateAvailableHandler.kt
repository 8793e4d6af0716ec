/*
 * Reacts to an app update info result by starting a flexible in-app update when one is available
 * and the flexible type is allowed; any other availability is ignored. Before the update flow
 * starts, an install progress listener is stored on the activity and registered with its update
 * manager, so progress is reported from the start of the download.
 */
package com.daldalix.daldalix

import android.content.IntentSender
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import unnamed.InstallProgressListener

/**
 * Handles an AppUpdateInfo that lets us know that a new update is ready to be downloaded.
 *
 * Starts downloading the app update
 */
class AppUpdateAvailableHandler(private val activity: DaldaLix): (AppUpdateInfo) -> Unit {
    override fun invoke(appInfo: AppUpdateInfo) {
        when(appInfo.updateAvailability()){
            UpdateAvailability
            .UPDATE_AVAILABLE -> {
                if(appInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        val listener = InstallProgressListener(activity)
                        // The activity keeps the same listener instance that the update manager
                        // will report to.
                        activity.installStateUpdatedListener = listener
                        activity.appUpdateManager.registerListener(listener)
                        activity.appUpdateManager.startUpdateFlow(
                            appInfo,
                            activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
                        )
                    } catch (e: IntentSender.SendIntentException){
                        e.printStackTrace()
                    }
                }
            }
            else -> return //do nothing
        }
    }
}
