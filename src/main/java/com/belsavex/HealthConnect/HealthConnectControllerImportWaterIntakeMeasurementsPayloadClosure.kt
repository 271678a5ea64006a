package com.belsavex.HealthConnect

import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.Record
import kotlin.math.roundToInt

// Volume in ml (word)
internal class HealthConnectControllerImportWaterIntakeMeasurementsPayloadClosure(
    private val controller: HealthConnectController
) : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as HydrationRecord
        return with(controller) {
            ByteArray(2).apply { writeWord(0, rr.volume.inMilliliters.roundToInt()) }
        }
    }
}
