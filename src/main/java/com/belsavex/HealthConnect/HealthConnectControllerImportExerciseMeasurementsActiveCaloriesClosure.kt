package com.belsavex.HealthConnect

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record

// Collects records that end no later than one second after the exercise session ends.
internal class HealthConnectControllerImportExerciseMeasurementsActiveCaloriesClosure(
    private val exerciseRecord: ExerciseSessionRecord,
    private val activeCaloriesRecordsList: MutableList<ActiveCaloriesBurnedRecord>,
) : suspend (Record) -> Unit {
    override suspend operator fun invoke(r: Record) {
        val rr = r as ActiveCaloriesBurnedRecord
        if (rr.endTime <= exerciseRecord.endTime.plusSeconds(1))
            activeCaloriesRecordsList.add(rr)
    }
}
