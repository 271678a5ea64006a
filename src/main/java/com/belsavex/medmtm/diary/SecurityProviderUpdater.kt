/*
 * Runs as a WorkManager worker that asks Google Play services to install or update the device's
 * security provider. Every outcome returns success, so a failure never triggers a WorkManager
 * retry.
 */
package com.belsavex.medmtm.diary

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

class SecurityProviderUpdater(
    private val appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        try {
            ProviderInstaller.installIfNeeded(appContext)
        } catch (e: GooglePlayServicesRepairableException) {
            // For a repairable error, Google Play services posts a notification so the user can
            // fix it.
            GoogleApiAvailability.getInstance().showErrorNotification(appContext, e.connectionStatusCode);
            return Result.success()
        } catch (e: GooglePlayServicesNotAvailableException) {
            return Result.success()
        }
        return Result.success()
    }
}
