/*
 * Walks the buckets of a finished Google Fit read task and turns each filtered step-count point
 * into one dataSender call, paired with the largest distance from the same bucket that has the
 * same point id. When the calendar has reached end, it also sends today's step and distance
 * totals, stamped with the current time. Every send and the final onImportFinished call happen
 * only while curImportIndex still equals controller.importIndex, so a newer import silences this
 * one. The task must have completed successfully, because reading its result otherwise throws.
 */
package com.belsavex.GoogleFit

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.belsavex.logger.Logger

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

class GoogleFitControllerImportActivityMeasurementsProcessPointsClosure(
    private val task: Task<DataReadResponse>,
    private val filter: (DataPoint) -> Boolean,
    private val controller: GoogleFitController,
    private val activityOrContext: Context,
    private val dataSender: (otherWatchModel: String?, otherWatchSerial: String?, packageName: String?, timestamp: Long, steps: Int, distance: Int) -> Unit,
    private val cal: Calendar, private val end: Long, private val account: GoogleSignInAccount, private val curImportIndex: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        Logger.str("GoogleFitController:: processing points")

        // A bucket with no step data set is skipped entirely, since return@forEach acts as
        // continue. A missing distance set only gives an empty list.
        task.result.buckets.forEach { bucket ->
            val steps = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)?.dataPoints?.filter(filter)
                ?: return@forEach;
            val distance = bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)?.dataPoints?.filter(
                filter
            ) ?: emptyList();
            steps.forEach {
                val id = controller.getPointId(activityOrContext, it)
                // Distance points are matched by the same id as the step point. The largest match
                // is truncated to an int (12.7 and 30.2 give 30), and no match gives 0.
                val dist = distance.filter { controller.getPointId(activityOrContext, it) == id }
                val distValue =
                    dist.maxOfOrNull { pt -> pt.getValue(Field.FIELD_DISTANCE).asFloat() }?.toInt()
                        ?: 0

                // The timestamp is the bucket's end time, not the point's own time.
                if (curImportIndex == controller.importIndex) dataSender(
                    it.dataSource.device?.model,
                    it.dataSource.device?.uid,
                    it.dataSource.appPackageName,
                    bucket.getEndTime(TimeUnit.MILLISECONDS),
                    it.getValue(Field.FIELD_STEPS).asInt(),
                    distValue
                );
            }
        }

        // This needs exact equality, so the daily totals are sent only when cal lands on end
        // precisely.
        if (cal.timeInMillis == end) {
            val today = controller.getDailySteps(account, activityOrContext);
            val todayDist = controller.getDailyDistance(account, activityOrContext);
            if (curImportIndex == controller.importIndex) dataSender(
                null,
                null,
                null,
                Calendar.getInstance().timeInMillis,
                today,
                todayDist
            )
        }

        // The success flag is true even when no points were sent.
        if (curImportIndex == controller.importIndex)
            GoogleFitController.onImportFinished(
                GoogleFitController.mListenerPtr,
                15,
                true,
                null
            );
    }
}
