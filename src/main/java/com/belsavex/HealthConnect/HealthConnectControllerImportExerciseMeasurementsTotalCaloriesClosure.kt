package com.belsavex.HealthConnect

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord

// Collects records that end no later than one second after the exercise session ends.
internal class HealthConnectControllerImportExerciseMeasurementsTotalCaloriesClosure(
    private val exerciseRecord: ExerciseSessionRecord,
    private val totalCaloriesRecordsList: MutableList<TotalCaloriesBurnedRecord>,
) : suspend (Record) -> Unit {
    override suspend operator fun invoke(r: Record) {
        val rr = r as TotalCaloriesBurnedRecord
        if (rr.endTime <= exerciseRecord.endTime.plusSeconds(1))
            totalCaloriesRecordsList.add(rr)
    }
}
