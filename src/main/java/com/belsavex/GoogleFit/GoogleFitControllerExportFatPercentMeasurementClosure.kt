/*
 * Writes a single fat percentage as the builder's float value; a null builder throws
 * NullPointerException.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint

internal class GoogleFitControllerExportFatPercentMeasurementClosure(private val fatPercent: Float) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        return builder!!.setFloatValues(fatPercent);
    }
}
