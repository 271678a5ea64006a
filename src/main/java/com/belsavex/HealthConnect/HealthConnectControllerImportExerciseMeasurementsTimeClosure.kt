package com.belsavex.HealthConnect

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

object HealthConnectControllerImportExerciseMeasurementsTimeClosure : (Record) -> Pair<Instant, ZoneOffset?> {
    override fun invoke(record: Record): Pair<Instant, ZoneOffset?> {
        val item = record as ExerciseSessionRecord
        return Pair(item.startTime, item.startZoneOffset)
    }
}
