package com.belsavex.HealthConnect

import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerImportWaterIntakeMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(it: Record): Pair<Instant, ZoneOffset?> {
        val rec = it as HydrationRecord
        return (rec.endTime to rec.endZoneOffset)
    }
}
