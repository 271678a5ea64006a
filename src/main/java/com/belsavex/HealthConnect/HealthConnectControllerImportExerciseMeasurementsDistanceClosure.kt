package com.belsavex.HealthConnect

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record

class HealthConnectControllerImportExerciseMeasurementsDistanceClosure(
    private val session: ExerciseSessionRecord,
    private val distanceRecordsList: MutableList<DistanceRecord>
) : suspend (Record) -> Unit
{
    override suspend fun invoke(item: Record){
        item as DistanceRecord
        if(item.endTime > session.endTime.plusSeconds(1))
            return
        distanceRecordsList.add(item)
    }
}
