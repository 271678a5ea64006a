/*
 * Stores averaged oxygen saturation over a time span, and when called as a function writes it into
 * a Google Fit data point builder's oxygen saturation fields.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerExportStatisticOximetryMeasurementSaturationClosure(private val startTimestamp: Long, private val endTimestamp: Long, private val averageSpO2: Float) :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    /**
     * Both timestamps are read as milliseconds, and the result is whatever the chained setter
     * calls return.
     */
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder.setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION, averageSpO2)
            // Supplemental oxygen flow rate is always exported as zero.
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE, 0f)
}
