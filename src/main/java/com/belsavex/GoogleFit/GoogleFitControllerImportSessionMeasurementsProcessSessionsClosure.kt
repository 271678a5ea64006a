/*
 * Converts a finished session read into data points, passes each one to notifier, and then signals
 * completion. Sessions recorded by this app's own package are skipped. For every other session,
 * the points from all of its data sets are collected. A session with no points still produces one
 * point covering its start and end time, built by defaultBuilder from the session's activity
 * string. Unlike the point import, there is no import-index check here, so completion is always
 * reported.
 */
package com.belsavex.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.Task
import com.belsavex.logger.Logger

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

internal class GoogleFitControllerImportSessionMeasurementsProcessSessionsClosure(private val task : Task<SessionReadResponse>, private val activityOrContext : Context, private val type : DataType, private val defaultBuilder : (DataPoint.Builder, String) -> DataPoint, private val notifier : suspend (DataPoint) -> Unit, private val typeCode : Int) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope : CoroutineScope) {

        // task.result is read directly, so the task must already have completed successfully.
        val response = task.result
        Logger.str("GoogleFitController:: processing ${response.sessions.size} sessions")
        val dataPoints = ArrayList<DataPoint>()
        for (session in response.sessions) {
            if (session.appPackageName == activityOrContext.packageName)
                continue
            val sets = response.getDataSet(session)
            // Data sets that exist but hold no points still leave didAdd false.
            var didAdd = false
            for (set in sets)
                for (dataPoint in set.dataPoints) {
                    dataPoints.add(dataPoint)
                    didAdd = true
                }
            // a session without data points is reported as a single point spanning the session
            if (!didAdd) {
                val source = DataSource.Builder().setType(DataSource.TYPE_RAW).setDataType(type).setAppPackageName(activityOrContext).build()
                // Times are taken in whole seconds, so fractions are dropped; for example, a start
                // of 1500 ms becomes 1 s.
                val builder = DataPoint.builder(source).setTimeInterval(session.getStartTime(TimeUnit.SECONDS), session.getEndTime(TimeUnit.SECONDS), TimeUnit.SECONDS)
                dataPoints.add(defaultBuilder(builder, session.activity))
            }
        }

        // Notification starts only after every session has been gathered, and each suspend call is
        // awaited in turn.
        for (dataPoint in dataPoints)
            notifier(dataPoint)

        GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, typeCode, true, null)

    }

}
