/*
 * Reads step counts with the on-device local recording client of Play services. It checks for a
 * minimum Play services version, starts and stops recording of step count deltas, and reads the
 * recorded steps from a start time up to now. It also declares the listener interfaces that
 * GoogleFitStepCounter reports through. Reads only return data that was recorded while subscribed,
 * so getDataSince subscribes again whenever it is given an Activity.
 */
package com.belsavex.internal

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.data.LocalField
import com.google.android.gms.fitness.request.LocalDataReadRequest
import com.belsavex.logger.Logger

import java.util.Calendar
import java.util.concurrent.TimeUnit

class InternalStepCounter {
    /**
     * Receives a single success flag once the asynchronous operation finishes.
     */
    interface CompletionListener {
        fun onResult(isSuccess: Boolean)
    }

    /**
     * onData fires once for each step data point and onCompleted fires once at the end. After a
     * failure only onCompleted fires.
     */
    interface DataListener {
        fun onData(startTime: Calendar, endTime: Calendar, steps: Int)
        fun onCompleted(isSuccess: Boolean)
    }

    /**
     * Reports true only for a SUCCESS result at the required version. Any other code, including
     * one asking for an update, reports false.
     */
    fun isAvailable(context: Context, listener: CompletionListener) {
        // Requires at least this Google Play services version
        listener.onResult(
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                context,
                241500000
            ) == ConnectionResult.SUCCESS
        )
    }

    fun subscribe(activity: Activity, listener: CompletionListener) {
        Logger.str("GoogleFitStepCounter::subscribe()")
        FitnessLocal
            .getLocalRecordingClient(activity)
            .subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .addOnCompleteListener ({ task ->
                Logger.str("GoogleFitStepCounter::subscribe onComplete(${task.isSuccessful}, ${task.exception?.message})")
                // The flag comes straight from the subscribe task, and any exception is only
                // logged.
                listener.onResult(task.isSuccessful)
            })
    }

    fun unsubscribe(context: Context, listener: CompletionListener) {
        FitnessLocal
            .getLocalRecordingClient(context)
            .unsubscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .addOnCompleteListener ({ task ->
                Logger.str("GoogleFitStepCounter::unsubscribe onComplete(${task.isSuccessful})")
                listener.onResult(task.isSuccessful)
            })
    }

    fun getDataSince(context: Context,
                     startTime: Long,
                     listener: DataListener) {
        // Make sure the step count is subscribed when an activity is available
        if (context is Activity) {
            // The outcome of this subscribe is neither awaited nor reported, and the read below
            // starts straight away.
            FitnessLocal
                .getLocalRecordingClient(context)
                .subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
        }

        // Setup the request
        val req = LocalDataReadRequest.Builder()
            .read(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .setTimeRange(startTime, Calendar.getInstance().timeInMillis, TimeUnit.MILLISECONDS)
            .build()

        // The end of the range is fixed when the request is built. When the task succeeds, the
        // results are walked on a new thread.
        FitnessLocal
            .getLocalRecordingClient(context)
            .readData(req)
            .addOnCompleteListener { task ->
                if (task.isSuccessful &&
                    task.result != null) {
                    // Walk the returned data points off the calling thread
                    Thread {
                        val dataSets = task.result.dataSets
                        for (dataSet in dataSets) {
                            for (point in dataSet.dataPoints) {
                                for (field in point.dataType.fields) {
                                    // Only the steps field is forwarded. A point with no such
                                    // field produces no onData call.
                                    if (LocalField.FIELD_STEPS == field) {
                                        // This local shadows the startTime parameter and holds the
                                        // start of the data point.
                                        val startTime = Calendar.getInstance()
                                        startTime.timeInMillis =
                                            point.getStartTime(TimeUnit.MILLISECONDS)
                                        val endTime = Calendar.getInstance()
                                        endTime.timeInMillis =
                                            point.getEndTime(TimeUnit.MILLISECONDS)
                                        val pointSteps = point.getValue(field).asInt()
                                        listener.onData(startTime, endTime, pointSteps)
                                    }
                                }
                            }
                        }
                        // Reports completion after the loop, including when the read returned no
                        // points.
                        listener.onCompleted(true)
                    }.start()
                } else {
                    Logger.str("GoogleFitStepCounter::getDataSince::onComplete(${task.isSuccessful}, ${task.exception?.message})")
                    // A failed task reports false from this thread. A successful task with a null
                    // result reports true without any data.
                    listener.onCompleted(task.isSuccessful)
                }
            }
    }

}
