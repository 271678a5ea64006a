package com.belsavex.HealthConnect

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.time.TimeRangeFilter

// End of the session (header time format), exercise type (word), then dwords: steps, distance (m), active and
// total energy (cal), then words: mean cycling cadence (rpm), mean step cadence (steps/min)
internal class HealthConnectControllerImportExerciseMeasurementsPayloadClosure(
    private val controller: HealthConnectController
) : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val session = r as ExerciseSessionRecord
        // records from the session's start: the collectors keep those that end with it
        val filter = TimeRangeFilter.between(session.startTime, session.endTime.plusSeconds(1))
        val steps = ArrayList<StepsRecord>()
        val distance = ArrayList<DistanceRecord>()
        val activeCalories = ArrayList<ActiveCaloriesBurnedRecord>()
        val totalCalories = ArrayList<TotalCaloriesBurnedRecord>()
        val cyclingCadence = ArrayList<CyclingPedalingCadenceRecord>()
        val stepsCadence = ArrayList<StepsCadenceRecord>()
        controller.readRecords(StepsRecord::class, filter, HealthConnectControllerImportExerciseMeasurementsStepsClosure(session, steps))
        controller.readRecords(DistanceRecord::class, filter, HealthConnectControllerImportExerciseMeasurementsDistanceClosure(session, distance))
        controller.readRecords(ActiveCaloriesBurnedRecord::class, filter, HealthConnectControllerImportExerciseMeasurementsActiveCaloriesClosure(session, activeCalories))
        controller.readRecords(TotalCaloriesBurnedRecord::class, filter, HealthConnectControllerImportExerciseMeasurementsTotalCaloriesClosure(session, totalCalories))
        controller.readRecords(CyclingPedalingCadenceRecord::class, filter, HealthConnectControllerImportExerciseMeasurementsCyclingCadenceClosure(session, cyclingCadence))
        controller.readRecords(StepsCadenceRecord::class, filter, HealthConnectControllerImportExerciseMeasurementsStepsCadenceClosure(session, stepsCadence))
        return with(controller) {
            ByteArray(31).apply {
                writeTime(this, session.endTime, session.endZoneOffset)
                writeWord(9, session.exerciseType)
                writeDword(this, 11, steps.sumOf { it.count }.toInt())
                writeDword(this, 15, distance.sumOf { it.distance.inMeters }.toInt())
                writeDword(this, 19, activeCalories.sumOf { it.energy.inCalories }.toInt())
                writeDword(this, 23, totalCalories.sumOf { it.energy.inCalories }.toInt())
                writeWord(27, cyclingCadence.flatMap { it.samples }.map { it.revolutionsPerMinute }.average().toInt())
                writeWord(29, stepsCadence.flatMap { it.samples }.map { it.rate }.average().toInt())
            }
        }
    }
}
