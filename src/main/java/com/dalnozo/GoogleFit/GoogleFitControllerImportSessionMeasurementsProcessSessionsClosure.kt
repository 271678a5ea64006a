/*
 * Turns the sessions from a finished Fitness session read into data points and hands each point to
 * notifier. Sessions recorded by this app are skipped. All points from a session's data sets are
 * collected. A session with no points gets one made-up point that spans it, built by
 * defaultBuilder from the session's activity. The listener gets a start call with the total count
 * before the points are passed on in order, then a finish call.
 */
package com.dalnozo.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.Task
import com.dalnozo.logger.Logger

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

internal class GoogleFitControllerImportSessionMeasurementsProcessSessionsClosure(private val task: Task<SessionReadResponse>, private val context: Context, private val type: DataType,
                         private val defaultBuilder: (DataPoint.Builder, String) -> DataPoint, private val typeCode: Int,
                         private val notifier: suspend (DataPoint) -> Unit) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        val response = task.result
        Logger.str("GoogleFitController:: processing " + response.sessions.size + " sessions")

        val dataPoints = ArrayList<DataPoint>()
        for (session in response.sessions)
        {
            // This skips sessions this app wrote itself, so its own records are not imported
            // again.
            if (session.appPackageName == context.packageName)
                continue
            val sets = response.getDataSet(session)
            // This stays false when the session has no data sets or only empty ones, and that is
            // what triggers the made-up point.
            var hasContent = false
            for (set in sets)
            {
                val points = set.dataPoints
                for (pt in points)
                {
                    dataPoints.add(pt)
                    hasContent = true
                }
            }
            if (!hasContent)
            {
                //a session without data points gets a default point spanning the session
                val builder = DataPoint.builder(DataSource.Builder()
                        .setType(DataSource.TYPE_RAW)
                        .setDataType(type)
                        .setAppPackageName(context).build())
                        .setTimeInterval(session.getStartTime(TimeUnit.SECONDS), session.getEndTime(TimeUnit.SECONDS),
                                TimeUnit.SECONDS)
                // For example, a session from 1000 s to 1600 s gives a point with the interval
                // 1000–1600 s. Times are cut down to whole seconds.
                dataPoints.add(defaultBuilder(builder, session.activity))
            }
        }

        // The count includes the made-up session points.
        GoogleFitController.onImportStarted(GoogleFitController.mListenerPtr, typeCode, dataPoints.size)
        for(dataPoint in dataPoints)
        {
            notifier(dataPoint)
        }
        // This always reports success, but an exception from notifier skips this call.
        GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, typeCode, true, null)
    }
}
