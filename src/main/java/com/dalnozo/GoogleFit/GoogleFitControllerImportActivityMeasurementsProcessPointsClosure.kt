/*
 * Turns a finished Fit read of step and distance buckets into one record per step point, sent
 * through dataSender, between import start and finish calls to GoogleFitController with code 15.
 * Each step point that passes the filter is paired with the distance points that have the same
 * point id. When cal has reached end, one more record with the daily totals is sent after all
 * buckets.
 */
package com.dalnozo.GoogleFit

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.dalnozo.logger.Logger
import kotlinx.coroutines.CoroutineScope
import java.util.Calendar
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerImportActivityMeasurementsProcessPointsClosure(
    private val task: Task<DataReadResponse>,
    private val cal: Calendar,
    private val end: Long,
    private val filter: (DataPoint) -> Boolean,
    private val controller: GoogleFitController,
    private val context: Context,
    private val dataSender: (String?, String?, String?, Long, Int, Int) -> Unit,
    private val account: GoogleSignInAccount
) : (suspend CoroutineScope.() -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        Logger.str("GoogleFitController:: processing points")
        // The count given is the bucket count plus one if the daily record will follow; for
        // example, 3 buckets with cal equal to end gives 4.
        GoogleFitController.onImportStarted(
            GoogleFitController.mListenerPtr, 15, task.result.buckets.size + (if (cal.timeInMillis == end) 1 else 0)
        )

        for (bucket in task.result.buckets) {

            val steps = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)?.dataPoints?.filter(filter) ?: emptyList()
            val distances = bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)?.dataPoints?.filter(filter) ?: emptyList()
            for (point in steps) {
                val id = controller.getPointId(context, point)
                // If no distance point shares the id, the distance is 0f. Otherwise the largest
                // value is used, and toInt then drops the fraction, so 12.9 becomes 12.
                val distance = distances.filter { controller.getPointId(context, it) == id }
                    .map { it.getValue(Field.FIELD_DISTANCE).asFloat() }
                    .maxOrNull() ?: 0f
                // Each record is stamped with the bucket's end time, not the point's own time.
                dataSender(
                    point.dataSource.device?.model,
                    point.dataSource.device?.manufacturer,
                    id,
                    bucket.getEndTime(TimeUnit.MILLISECONDS),
                    point.getValue(Field.FIELD_STEPS).asInt(),
                    distance.toInt()
                )
            }
        }

        // add a point for the day if we are currently importing today
        if (cal.timeInMillis == end) {
            val steps = controller.getDailySteps(account, context)
            val distance = controller.getDailyDistance(account, context)
            // The daily record has no model, manufacturer or id, and it is stamped with the
            // current time.
            dataSender(
                null, null, null, Calendar.getInstance().timeInMillis, steps, distance
            )
        }

        // Success is reported only after every bucket and the daily record have been sent.
        GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, 15, true, null)
    }
}
