package com.belsavex.HealthConnect

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsCadenceRecord

// Collects records that end no later than one second after the exercise session ends.
internal class HealthConnectControllerImportExerciseMeasurementsStepsCadenceClosure(
    private val exerciseRecord: ExerciseSessionRecord,
    private val stepCadenceRecordsList: MutableList<StepsCadenceRecord>,
) : suspend (Record) -> Unit {
    override suspend operator fun invoke(r: Record) {
        val rr = r as StepsCadenceRecord
        if (rr.endTime <= exerciseRecord.endTime.plusSeconds(1))
            stepCadenceRecordsList.add(rr)
    }
}
