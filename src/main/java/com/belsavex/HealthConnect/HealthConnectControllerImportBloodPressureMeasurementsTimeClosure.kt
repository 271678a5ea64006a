package com.belsavex.HealthConnect

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

object HealthConnectControllerImportBloodPressureMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(record: Record): Pair<Instant, ZoneOffset?> {
        val item = record as BloodPressureRecord
        return Pair(item.time, item.zoneOffset)
    }
}
