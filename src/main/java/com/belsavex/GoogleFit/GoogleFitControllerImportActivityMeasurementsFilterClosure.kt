/*
 * Filters imported Google Fit data points by the package name of the app that recorded them.
 */
package com.belsavex.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint

class GoogleFitControllerImportActivityMeasurementsFilterClosure(private val activityOrContext: Context) : (DataPoint) -> Boolean {
    override fun invoke(dataPoint: DataPoint): Boolean {
        // A point is kept only if another app wrote it and that app's package lacks ".medm.",
        // unless either package is com.belsavex.master.health; a null source package passes both
        // tests.
        return if (dataPoint.dataSource.appPackageName != activityOrContext.packageName // exclude
            && (dataPoint.dataSource.appPackageName?.contains(".medm.") != true ||
                    dataPoint.dataSource.appPackageName == "com.belsavex.master.health" ||
                    activityOrContext.packageName == "com.belsavex.master.health")
        ) {
            true;
        } else {
            return false;
        }
    }
}
