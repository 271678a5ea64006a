package com.belsavex.HealthConnect

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerImportHeartRateMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(r: Record): Pair<Instant, ZoneOffset?> {
        val rr = r as HeartRateRecord
        return Pair(rr.startTime, rr.startZoneOffset)
    }
}
