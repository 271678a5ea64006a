package com.belsavex.HealthConnect

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerDoImportHRVMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(record: Record): Pair<Instant, ZoneOffset?> {
        return Pair(
            (record as HeartRateVariabilityRmssdRecord).time,
            record.zoneOffset,
        )
    }
}
