package com.belsavex.HealthConnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord

internal class HealthConnectControllerImportRespirationRateMeasurementsPayloadClosure : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as RespiratoryRateRecord
        val data = ByteArray(1)
        data[0] = rr.rate.toInt().toByte()
        return data
    }
}
