/*
 * Writes the stored fat percentage as the builder's float values and returns the result of that
 * setter for chaining.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint

internal class GoogleFitControllerExportFatPercentMeasurementClosure(private val fatPercentValue: Float) :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder.setFloatValues(fatPercentValue)
}
