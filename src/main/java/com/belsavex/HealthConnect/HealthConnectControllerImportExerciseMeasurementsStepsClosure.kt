package com.belsavex.HealthConnect

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import com.belsavex.logger.Logger

class HealthConnectControllerImportExerciseMeasurementsStepsClosure(
    private val session: ExerciseSessionRecord,
    private val stepsRecordsList: MutableList<StepsRecord>
) : suspend (Record) -> Unit
{
    override suspend fun invoke(item: Record){
        item as StepsRecord
        if(item.endTime > session.endTime.plusSeconds(1))
            return
        val start = item.startTime
        val end = item.endTime
        val steps = item.count
        val originStepsPackage = item.metadata.dataOrigin.packageName
        val originAct = session.metadata.dataOrigin.packageName
        Logger.str("steps record ${start} ${end} $steps ${originStepsPackage} ${originAct}")
        stepsRecordsList.add(item)
    }
}
