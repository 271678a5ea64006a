package com.belsavex.HealthConnect

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerImportGlucoseMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(r: Record): Pair<Instant, ZoneOffset?> {
        val rr = r as BloodGlucoseRecord
        return Pair(rr.time, rr.zoneOffset)
    }
}
