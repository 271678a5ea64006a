package com.belsavex.HealthConnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord

// End of the sleep, in the header's time format
internal class HealthConnectControllerImportSleepMeasurementsPayloadClosure(
    private val controller: HealthConnectController
) : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as SleepSessionRecord
        return ByteArray(9).also { controller.writeTime(it, rr.endTime, rr.endZoneOffset) }
    }
}
