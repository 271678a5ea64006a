package com.belsavex.HealthConnect

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record

// SpO2 (%)
internal object HealthConnectControllerImportOxygenMeasurementsPayloadClosure : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as OxygenSaturationRecord
        return byteArrayOf(rr.percentage.value.toInt().toByte())
    }
}
