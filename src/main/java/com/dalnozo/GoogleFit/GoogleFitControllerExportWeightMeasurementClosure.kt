/*
 * Writes the stored weight into Field.FIELD_WEIGHT on the given builder and returns the result of
 * that setter, so the caller can keep chaining.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field

internal class GoogleFitControllerExportWeightMeasurementClosure(private val weightValue: Float) :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder.setField(Field.FIELD_WEIGHT, weightValue)
}
