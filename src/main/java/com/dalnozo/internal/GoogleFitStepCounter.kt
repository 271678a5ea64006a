/*
 * Reads the user's step counts through the Google Fit APIs. It checks Play services, gets Fit read
 * permission, subscribes the recording client to step deltas and reads step history into a
 * DataListener. A permission request finishes outside this class. The host activity must forward
 * its results to the companion's onActivityResult, which passes the outcome to the listener stored
 * in the static mListener. subscribe relies on that path, while unsubscribe and getDataSince
 * assume that permission was already granted.
 */
package com.dalnozo.internal

import android.app.Activity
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
import com.dalnozo.logger.Logger
import java.util.Calendar
import java.util.concurrent.TimeUnit

class GoogleFitStepCounter {
    interface DataListener {
        fun onData(startTime: Calendar, endTime: Calendar, steps: Int)
        fun onCompleted(isSuccess: Boolean)
    }

    /**
     * Only the three codes below count as unavailable. Any other code, such as one asking for a
     * Play services update, reports true.
     */
    fun isAvailable(context: Context, listener: CompletionListener) {
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        when(code) {
            ConnectionResult.SERVICE_INVALID,
            ConnectionResult.SERVICE_MISSING,
            ConnectionResult.SERVICE_DISABLED -> {
                listener.onResult(false)
            }
            else -> { listener.onResult(true) }
        }
    }

    /**
     * Permission comes first. The recording subscription is attempted only after a granted result,
     * and a refusal reports false without subscribing.
     */
    fun subscribe(activity: Activity, listener: CompletionListener) {
        requestPermissions(activity, object : RequestPermissionsListener{
            override fun onResult(isSuccess: Boolean) {
                Logger.str("GoogleFitStepCounter::requestPermissions::onResult($isSuccess)")

                if(isSuccess) {
                    val account = GoogleSignIn.getAccountForExtension(activity, getFitnessOptions())
                    Fitness.getRecordingClient(activity, account).subscribe(DataType.TYPE_STEP_COUNT_DELTA)
                        .addOnCompleteListener {
                            Logger.str("GoogleFitStepCounter::onComplete(${it.isSuccessful}, ${it.exception?.message})")
                            listener.onResult(it.isSuccessful)
                        }
                } else {
                    listener.onResult(false)
                }
            }
        })
    }

    fun unsubscribe(activity: Activity, listener: CompletionListener) {
        val account = GoogleSignIn.getAccountForExtension(activity, getFitnessOptions())
        Fitness
            .getRecordingClient(activity, account)
            .unsubscribe(DataType.TYPE_STEP_COUNT_DELTA)
            .addOnCompleteListener {
                Logger.str("GoogleFitStepCounter::onComplete(${it.isSuccessful})")
                listener.onResult(it.isSuccessful)
            }
    }

    /**
     * Reads from startTime (epoch milliseconds) up to the current time. The source is the derived
     * "estimated_steps" stream for step count deltas published under the Play services package.
     */
    fun getDataSince(context: Context, startTime: Long, listener: DataListener) {
        val account = GoogleSignIn.getAccountForExtension(context, getFitnessOptions())

        val ds = DataSource.Builder()
                    .setAppPackageName("com.google.android.gms")
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setType(DataSource.TYPE_DERIVED)
                    .setStreamName("estimated_steps")
                    .build()

        val readRequest =  DataReadRequest.Builder()
            .read(ds)
            .setTimeRange(startTime, Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS)
            .build();

        Fitness.getHistoryClient(context, account)
            .readData(readRequest)
            .addOnCompleteListener {
                // A successful task with a null result goes to the else branch and reports
                // onCompleted(true) without any data.
                if(it.isSuccessful && it.result != null) {
                    // The loop runs on a new thread, so onData and onCompleted are called off the
                    // thread that delivered the task result, and the listener must handle that
                    // itself.
                    Thread {
                        for(dataSet in it.result.dataSets) {
                            for(dp in dataSet.dataPoints) {
                                for(field in dp.dataType.fields) {
                                    // Only the steps field is delivered. A data point without it
                                    // produces no onData call.
                                    if(Field.FIELD_STEPS == field) {
                                        val startTime = Calendar.getInstance()
                                        startTime.timeInMillis = dp.getStartTime(TimeUnit.MILLISECONDS)

                                        val endTime = Calendar.getInstance()
                                        endTime.timeInMillis = dp.getEndTime(TimeUnit.MILLISECONDS)

                                        // For example, a point from 10:00 to 10:15 holding 420
                                        // steps produces onData(10:00, 10:15, 420). There is one
                                        // call per point, in the order the data sets return them.
                                        listener.onData(startTime, endTime, dp.getValue(field).asInt())
                                    }
                                }
                            }
                        }

                        listener.onCompleted(true);
                    }.start()
                }
                else {
                    Logger.str("GoogleFitStepCounter::getDataSince::onComplete(${it.isSuccessful}, ${it.exception?.message})")
                    listener.onCompleted(it.isSuccessful)
                }
            }
    }

    private fun requestPermissions(activity: Activity, listener: RequestPermissionsListener) {
        val fitnessOptions = getFitnessOptions()
        // Asks for permission if the Fit permission is missing or no Google account has signed in.
        // Otherwise it answers true at once without any UI.
        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getAccountForExtension(activity, fitnessOptions),
                fitnessOptions)
            // a signed-in Google account is required as well
            || GoogleSignIn.getLastSignedInAccount(activity) == null) {
            // Only one pending listener is kept. A second request made before the first result
            // arrives replaces the first listener, which is then never called.
            mListener = listener
            Logger.str("GoogleFitStepCounter::requestPermissions: requesting")
            GoogleSignIn.requestPermissions(
                activity,
                REQUEST_CODE,
                GoogleSignIn.getAccountForExtension(activity, fitnessOptions),
                fitnessOptions)
        } else {
            listener.onResult(true)
        }
    }

    /**
     * The same read-only step options are used for every account lookup and permission check here,
     * so those calls all ask about the same access.
     */
    internal fun getFitnessOptions(): FitnessOptions {
        return FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .build()
    }

    interface CompletionListener {
        fun onResult(isSuccess: Boolean)
    }

    internal interface RequestPermissionsListener {
        fun onResult(isSuccess: Boolean)
    }

    companion object {
        /**
         * Marks this class's permission request among the host activity's results, so it must not
         * match any other request code the host uses.
         */
        private const val REQUEST_CODE = 36946
        private var mListener: RequestPermissionsListener? = null

        /**
         * Ignores other request codes. RESULT_OK is reported as true, and any other result,
         * including a cancel, as false. The listener is cleared after one delivery, so a repeated
         * result for this code reaches no one.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int) {
            // handle only our GoogleFitStepCounter activity results
            if(requestCode == REQUEST_CODE) {
                Logger.str("GoogleFitStepCounter::onActivityResult($resultCode)")

                mListener?.let {
                    mListener?.onResult(resultCode == Activity.RESULT_OK)
                }

                mListener = null
            }
        }
    }
}
