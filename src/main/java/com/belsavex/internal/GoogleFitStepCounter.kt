/*
 * Reads step counts through the Google Play services fitness APIs. It checks whether Play services
 * is usable, stops recording of step count deltas, and reads step history from a start time up to
 * now. Results are reported asynchronously through the listener interfaces declared in
 * InternalStepCounter. Both the recording client and the history client are bound to an account
 * taken from getFitnessOptions, which asks for read access to step count deltas.
 */
package com.belsavex.internal

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.belsavex.logger.Logger

import java.util.Calendar
import java.util.concurrent.TimeUnit

class GoogleFitStepCounter {
    fun isAvailable(context: Context, listener: InternalStepCounter.CompletionListener) {
        val availability: Int = GoogleApiAvailability
            .getInstance()
            .isGooglePlayServicesAvailable(context)

        // Only these three codes count as unavailable, so other non-success codes, such as one
        // asking for an update, still report true.
        if (availability == ConnectionResult.SERVICE_MISSING ||
            availability == ConnectionResult.SERVICE_DISABLED ||
            availability == ConnectionResult.SERVICE_INVALID
        ) {
            listener.onResult(false)
        } else {
            listener.onResult(true)
        }
    }

    fun unsubscribe(context: Context, listener: InternalStepCounter.CompletionListener) {
        // The account is resolved from the same options used for reading, so unsubscribe and
        // getDataSince act on the same account scope.
        val googleSignInAccount = GoogleSignIn.getAccountForExtension(context, getFitnessOptions())
        Fitness.getRecordingClient(context, googleSignInAccount)
            .unsubscribe(DataType.TYPE_STEP_COUNT_DELTA)
            .addOnCompleteListener ({ task ->
                Logger.str("GoogleFitStepCounter::onComplete(${task.isSuccessful})")
                listener.onResult(task.isSuccessful)
            })
    }

    fun getDataSince(context: Context,
                     startTime: Long,
                     listener: InternalStepCounter.DataListener) {
        val googleSignInAccount = GoogleSignIn.getAccountForExtension(context, getFitnessOptions())
        // Reads the derived "estimated_steps" stream published by the Play services package
        // instead of the device's raw step sources.
        val source = DataSource.Builder()
            .setAppPackageName("com.google.android.gms")
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName("estimated_steps")
            .build()
        // Setup the request
        val req = DataReadRequest.Builder()
            .read(source)
            .setTimeRange(startTime,
                Calendar.getInstance().timeInMillis,
                TimeUnit.MILLISECONDS)
            .build()

        // The end of the range is the current time, taken once when the request is built, so steps
        // recorded after that are not returned.
        Fitness.getHistoryClient(context, googleSignInAccount)
            .readData(req)
            .addOnCompleteListener { task ->
                if (task.isSuccessful &&
                    task.result != null) {
                    // Walk the returned data points off the calling thread
                    Thread {
                        // On success the listener is called from this new thread, but on failure
                        // it is called directly from the completion callback, so listeners must
                        // cope with both threads.
                        val dataSets = task.result.dataSets
                        for (dataSet in dataSets) {
                            for (point in dataSet.dataPoints) {
                                for (field in point.dataType.fields) {
                                    // Only the steps field of each point is forwarded, and any
                                    // other field on the point is skipped.
                                    if (Field.FIELD_STEPS == field) {
                                        // This local shadows the startTime parameter and holds the
                                        // start of the data point, not the start of the query.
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
                        // Sent once after every point has been delivered, even when no points came
                        // back.
                        listener.onCompleted(true)
                    }.start()
                } else {
                    Logger.str("GoogleFitStepCounter::getDataSince::onComplete(${task.isSuccessful}, ${task.exception?.message})")
                    // A successful task with a null result reaches this branch and reports true
                    // without any onData calls.
                    listener.onCompleted(task.isSuccessful)
                }
            }
    }

    /**
     * A new options object is built on each call. Account lookups rely on it asking for the same
     * data type and access.
     */
    private fun getFitnessOptions(): FitnessOptions =
        FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA,
                FitnessOptions.ACCESS_READ)
            .build()
}
