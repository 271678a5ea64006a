package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import com.belsavex.logger.Logger
import kotlinx.coroutines.CoroutineScope

internal class HealthConnectControllerExportActivityClosure(
    private val records: List<Record>,
    private val controller: HealthConnectController
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            HealthConnectClient.getOrCreate(HealthConnectController.context).insertRecords(records)
            HealthConnectController.onExportFinished(controller.mListenerPtr, true, null)
        } catch (e: Exception) {
            Logger.err("HealthConnect:exportActivity", e)
            HealthConnectController.onExportFinished(controller.mListenerPtr, false, e.localizedMessage)
        }
    }
}
