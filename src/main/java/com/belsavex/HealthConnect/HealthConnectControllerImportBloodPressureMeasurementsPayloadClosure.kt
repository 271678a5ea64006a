package com.belsavex.HealthConnect

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.Record

// Systolic and diastolic pressure (mmHg), body position, measurement location
internal object HealthConnectControllerImportBloodPressureMeasurementsPayloadClosure : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as BloodPressureRecord
        return byteArrayOf(
            rr.systolic.inMillimetersOfMercury.toInt().toByte(),
            rr.diastolic.inMillimetersOfMercury.toInt().toByte(),
            rr.bodyPosition.toByte(),
            rr.measurementLocation.toByte()
        )
    }
}
