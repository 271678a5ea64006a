/*
 * Deletes every record of each listed type inside one time range through the Health Connect
 * client. It then reports a single success flag for the given guid through
 * HealthConnectController.onDeleteResult, using the controller's listener pointer.
 */
package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import com.belsavex.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KClass

internal class HealthConnectControllerDeleteMeasurementClosure(
    private val types: Set<KClass<out Record>>,
    private val client: HealthConnectClient,
    private val filter: TimeRangeFilter,
    private val controller: HealthConnectController,
    private val guid: String
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        var success = true
        for (type in types) {
            try {
                client.deleteRecords(
                    recordType = type,
                    timeRangeFilter = filter
                )
            } catch (ex: Exception) {
                Logger.err("HealthConnect:deleteMeasurement", ex)
                // A failure on one type is logged and does not stop deletion of the remaining
                // types, so success ends false if any type threw.
                success = false
            }
        }
        // Runs exactly once after the loop; with an empty type set nothing is deleted and true is
        // reported.
        HealthConnectController.onDeleteResult(controller.mListenerPtr, guid, success)
    }
}
