/*
 * Sets the weight field on the given builder from the stored float and returns it; a null builder
 * throws NullPointerException.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field

internal class GoogleFitControllerExportWeightMeasurementClosure(private val weight: Float) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        return builder!!.setField(Field.FIELD_WEIGHT, weight);
    }
}
