/*
 * Imports the data points from a finished Fitness history read and reports them to the listener
 * held in GoogleFitController. It gathers the points from every data set and keeps only those
 * written by other apps. It turns each kept point into a byte array with arrayCreator, writes its
 * time through the controller and applies each field value with setter. The listener gets a start
 * call with the count, one data call per point and then a finish call.
 */
package com.dalnozo.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.dalnozo.logger.Logger

import kotlinx.coroutines.CoroutineScope

internal class GoogleFitControllerImportMeasurementsProcessPointsClosure(private val task: Task<DataReadResponse>, private val readingTypeCode: Int,
                              private val arrayCreator: suspend (DataPoint) -> ByteArray, private val controller: GoogleFitController,
                              private val setter: (ByteArray, Field, Value) -> Unit, private val context: Context) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        Logger.str("GoogleFitController:: processing points")

        val points = ArrayList<DataPoint>()
        // The task must already have completed successfully, because reading the Task result
        // before then throws.
        val response = task.result
        for (dataSet in response.dataSets)
        {
            points.addAll(dataSet.dataPoints)
        }

        // Points with a null source package are kept, since null differs from this app's package
        // and the marker check is false.
        val toImport = points.filter {
            val pck = it.originalDataSource.appPackageName
            // A foreign package containing the marker is imported only when it or this app matches
            // the one named package; any other foreign package is always imported.
            if(pck != context.packageName && pck?.contains(".medm.") == true)
            {
                return@filter pck == "com.belsavex.master.health" || context.packageName == "com.belsavex.master.health"
            }else
            {
                //New points
                return@filter pck != context.packageName
            }
        }

        // The start call is made even when the count is zero, so the listener always gets a
        // matching finish call.
        GoogleFitController.onImportStarted(GoogleFitController.mListenerPtr, readingTypeCode, toImport.size)
        if(toImport.isNotEmpty())
        {
            for(point in toImport)
            {
                val data = arrayCreator(point)
                controller.writeTime(data, point, false)
                for (field in point.dataType.fields)
                {
                    setter(data, field, point.getValue(field))
                }

                val device = point.dataSource.device
                // The device can be null, so the model and manufacturer are then passed as null.
                GoogleFitController.onImportData(GoogleFitController.mListenerPtr, device?.model, device?.manufacturer, controller.getPointId(context, point),
                        readingTypeCode, data)
            }
        }
        // This is always reported as a success, but an exception thrown earlier skips it.
        GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, readingTypeCode, true, null)
    }
}
