package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field

internal class GoogleFitControllerExportWeightMeasurementClosure(private val weightValue: Float) :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(exportSet: DataPoint.Builder): DataPoint.Builder =
        exportSet.setField(Field.FIELD_WEIGHT, weightValue)
}
