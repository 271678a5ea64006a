package com.belsavex.HealthConnect

import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record

// Collects records that end no later than one second after the exercise session ends.
internal class HealthConnectControllerImportExerciseMeasurementsCyclingCadenceClosure(
    private val exerciseRecord: ExerciseSessionRecord,
    private val cyclingCadenceRecordsList: MutableList<CyclingPedalingCadenceRecord>,
) : suspend (Record) -> Unit {
    override suspend operator fun invoke(r: Record) {
        val rr = r as CyclingPedalingCadenceRecord
        if (rr.endTime <= exerciseRecord.endTime.plusSeconds(1))
            cyclingCadenceRecordsList.add(rr)
    }
}
