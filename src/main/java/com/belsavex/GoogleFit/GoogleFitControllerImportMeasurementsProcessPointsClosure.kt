/*
 * Turns a finished fitness data read into one byte-array record per data point and passes each
 * record to a listener. invoke gathers the points from every data set, keeps only the ones written
 * by other apps, and skips some of those as well. For each point that remains, it builds an array
 * with arrayCreator, has the controller write the time, and fills every field through setter. The
 * points are then reported with onImportData, and completion with onImportFinished. Both calls
 * happen only while the controller's importIndex still equals the index captured at construction,
 * so a newer import silences this one.
 */
package com.belsavex.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.belsavex.logger.Logger

import kotlinx.coroutines.CoroutineScope

internal class GoogleFitControllerImportMeasurementsProcessPointsClosure(private val task : Task<DataReadResponse>, private val arrayCreator : suspend (DataPoint) -> ByteArray, private val controller : GoogleFitController, private val setter : (ByteArray, Field, Value) -> Unit, private val curImportIndex : Long, private val activityOrContext : Context, private val readingTypeCode : Int) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope : CoroutineScope) {

        Logger.str("GoogleFitController:: processing points")

        // task.result is read without checks, so the task must already be complete and successful
        // when invoke runs.
        val response = task.result
        val dataSets = response.getDataSets()
        val dataPoints = ArrayList<DataPoint>()
        for (curSet in dataSets)
            dataPoints.addAll(curSet.dataPoints)
        val filteredDataPoints = ArrayList<DataPoint>()
        for (pt in dataPoints) {
            // Points whose original source is this app's own package are never added, so the app
            // does not re-import what it wrote.
            if (pt.originalDataSource.appPackageName != activityOrContext.packageName) {
                // points from other MedM apps are skipped unless the master health app is involved
                if (pt.originalDataSource.appPackageName?.contains(".medm.") == true
                    && pt.originalDataSource.appPackageName != "com.belsavex.master.health"
                    && activityOrContext.packageName != "com.belsavex.master.health")
                    continue
                filteredDataPoints.add(pt)
            }
        }
        for (pt in filteredDataPoints) {
            // Each point gets a fresh array, and its time is written before its fields are filled.
            val data = arrayCreator(pt)
            controller.writeTime(data, pt, false)
            for (field in pt.dataType.fields) {
                setter(data, field, pt.getValue(field))
            }
            // The index is checked per point, so an import superseded partway through stops
            // reporting the remaining points.
            if (curImportIndex == controller.importIndex)
                GoogleFitController.onImportData(GoogleFitController.mListenerPtr, pt.dataSource.device?.model, pt.dataSource.device?.manufacturer, controller.getPointId(activityOrContext, pt), readingTypeCode, data)
        }

        // Success is reported even when the filter leaves no points.
        if (curImportIndex == controller.importIndex)
            GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, readingTypeCode, true, null)

    }

}
