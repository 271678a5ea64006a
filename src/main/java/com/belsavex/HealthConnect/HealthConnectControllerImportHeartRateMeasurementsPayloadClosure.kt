package com.belsavex.HealthConnect

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record

// Mean pulse of the record's samples (bpm)
internal object HealthConnectControllerImportHeartRateMeasurementsPayloadClosure : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as HeartRateRecord
        return byteArrayOf(rr.samples.map { it.beatsPerMinute }.average().toInt().toByte())
    }
}
