package com.belsavex.HealthConnect

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerImportOxygenMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(r: Record): Pair<Instant, ZoneOffset?> {
        val rr = r as OxygenSaturationRecord
        return Pair(rr.time, rr.zoneOffset)
    }
}
