package com.belsavex.HealthConnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import java.time.Instant
import java.time.ZoneOffset

internal object HealthConnectControllerImportRespirationRateMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(r: Record): Pair<Instant, ZoneOffset?> {
        val rr = r as RespiratoryRateRecord
        return Pair(rr.time, rr.zoneOffset)
    }
}
