/*
 * Checks whether the permissions mapped from a measurement type code and export flag are all
 * granted, and reports the answer through HealthConnectController.onHasPermissionResult. Exactly
 * one result is reported per invocation. Any exception produces false, and a quota exception also
 * triggers onPermissionsQuotaExceeded first.
 */
package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.CoroutineScope

internal class HealthConnectControllerHasPermissionClosure(
    private val measurementTypeCode: Int,
    private val isExport: Boolean,
    private val controller: HealthConnectController
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val permissionController =
                HealthConnectClient.getOrCreate(HealthConnectController.context).permissionController
            val granted = permissionController.getGrantedPermissions()
            // True only if every required permission appears in the granted set; if the mapping
            // returns an empty set, this is true.
            val permissionsGranted =
                granted.containsAll(
                    HealthConnectController.measurementTypeCodeToPermissions(
                        measurementTypeCode,
                        isExport
                    )
                )
            HealthConnectController.onHasPermissionResult(
                controller.mListenerPtr,
                measurementTypeCode,
                isExport,
                permissionsGranted
            )
        } catch (e: Exception) {
            // The quota notice is sent before the false result, so a listener sees both in that
            // order.
            if (HealthConnectController.isQuotaException(e)) {
                HealthConnectController.onPermissionsQuotaExceeded()
            }
            // Any failure, including the client lookup or the permission query, is reported as not
            // granted.
            HealthConnectController.onHasPermissionResult(
                controller.mListenerPtr,
                measurementTypeCode,
                isExport,
                false
            )
        }
    }
}
