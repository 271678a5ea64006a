/*
 * Returns the heart rate builder unchanged, so the point keeps only the fields that were already
 * set on it.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint

internal object GoogleFitControllerExportHeartRateMeasurementClosure :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder
}
