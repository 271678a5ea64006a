package com.belsavex.medmtm.diary

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.belsavex.logger.Logger

class AppUpdater (activity: FragmentActivity) {

    private val appUpdateManager = AppUpdateManagerFactory.create(activity)

        /** Listen for status updates; stops listening once the install finished, was canceled or failed */
        private  val listener = InstallStateUpdatedListener { state ->
            Logger.str("AppUpdater listener state: $state")
            if (state.installStatus() == InstallStatus.INSTALLED ||
                    state.installStatus() == InstallStatus.CANCELED ||
                    state.installStatus() == InstallStatus.FAILED) {
            unregisterListener()
            }
        }

        /**
         * Needs to be called in an activity
         * example:
         * val appUpdater = AppUpdater(this)
         * it shows an immediate update screen for the Play store to download the latest version
         */
        fun install() {
            Logger.str("AppUpdater install")
            appUpdateManager.registerListener(listener)
            val pendingTask = appUpdateManager.appUpdateInfo
            pendingTask.addOnSuccessListener { pendingUpdateInfo ->
                appUpdateManager.startUpdateFlowForResult(pendingUpdateInfo, activityResultLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
            }

        }

        private val activityResultLauncher = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            Logger.str("AppUpdater result: " + result.resultCode)
        }

        /**
         * Needs to be called in an activity
         * example:
         * val appUpdater = AppUpdater(this)
         * appUpdater.checkUpdate(3)
         * if there is a newer version available that is released 3+ days ago
         * it will ask the user to install the new version from the Play store;
         * high priority updates are installed right away
         */
        fun checkUpdate(days: Int) {
            val pendingUpdateInfo = appUpdateManager.appUpdateInfo

            pendingUpdateInfo.addOnSuccessListener { it ->
                Logger.str("AppUpdater updateAvailability: " + it.updateAvailability() + " " + it.clientVersionStalenessDays() + " " + it.availableVersionCode())
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    if (it.updatePriority() >= 4) {
                        install()
                    } else if (it.clientVersionStalenessDays()?: -1 >= days) {
                        askUserToUpdate(it.availableVersionCode())
                    }
                }
            }
        }

        /**
         * Unregister the install state listener.
         */
        private fun unregisterListener() {
            appUpdateManager.unregisterListener(listener)
        }

        companion object {
            @JvmStatic
            private external fun askUserToUpdate(version: Int)
        }

}
