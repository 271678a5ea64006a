/*
 * Predicate that keeps data points written by other apps, dropping sources whose package contains
 * ".medm." unless either the source or the running app has one fixed package name.
 */
package com.dalnozo.GoogleFit

import android.content.Context
import com.google.android.gms.fitness.data.DataPoint

internal class GoogleFitControllerImportActivityMeasurementsFilterClosure(private val activityOrContext: Context) : ((DataPoint) -> Boolean) {
    /**
     * A null source package passes both checks and is kept, because it never equals the context's
     * package name and the safe-call contains yields null, not true.
     */
    override fun invoke(dataPoint: DataPoint): Boolean =
        dataPoint.dataSource.appPackageName != activityOrContext.packageName && (dataPoint.dataSource.appPackageName?.contains(
            ".medm."
        ) != true || dataPoint.dataSource.appPackageName == "com.belsavex.master.health" || activityOrContext.packageName == "com.belsavex.master.health")
}
