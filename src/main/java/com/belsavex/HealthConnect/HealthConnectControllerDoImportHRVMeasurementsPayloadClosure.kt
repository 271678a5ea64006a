package com.belsavex.HealthConnect

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record

internal class HealthConnectControllerDoImportHRVMeasurementsPayloadClosure : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(record: Record): ByteArray = byteArrayOf(
        (record as HeartRateVariabilityRmssdRecord).heartRateVariabilityMillis.toInt().toByte()
    )
}
