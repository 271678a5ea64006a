package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.CoroutineScope

internal class HealthConnectControllerRegisterContractsResultClosure(
    private val result: Triple<Long, Int, Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val permissionController =
                HealthConnectClient.getOrCreate(HealthConnectController.context).permissionController
            val granted = permissionController.getGrantedPermissions()
            val permissionsGranted =
                granted.containsAll(
                    HealthConnectController.measurementTypeCodeToPermissions(
                        result.second,
                        result.third
                    )
                )
            HealthConnectController.onRequestPermissionResult(result.first, permissionsGranted)
        } catch (e: Exception) {
            if (HealthConnectController.isQuotaException(e)) {
                HealthConnectController.onPermissionsQuotaExceeded()
            }
            HealthConnectController.onRequestPermissionResult(result.first, false)
        }
    }
}
