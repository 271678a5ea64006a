package com.belsavex.HealthConnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerImportWeightMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(it: Record): Pair<Instant, ZoneOffset?> {
        val rec = it as WeightRecord
        return (rec.time to rec.zoneOffset)
    }
}
