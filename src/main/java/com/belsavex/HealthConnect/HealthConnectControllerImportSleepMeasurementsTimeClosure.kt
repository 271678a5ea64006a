package com.belsavex.HealthConnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerImportSleepMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(r: Record): Pair<Instant, ZoneOffset?> {
        val rr = r as SleepSessionRecord
        return Pair(rr.startTime, rr.startZoneOffset)
    }
}
