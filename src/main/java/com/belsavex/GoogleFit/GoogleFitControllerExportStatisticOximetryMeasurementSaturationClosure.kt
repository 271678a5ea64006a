/*
 * Fills a Google Fit data point builder with one blood-oxygen reading: the given average
 * saturation over a start-to-end interval in milliseconds.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerExportStatisticOximetryMeasurementSaturationClosure(private val startTime: Long, private val endTime: Long, private val averageSp: Float) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        // The supplemental oxygen flow rate is always set to zero, and a null builder throws at
        // the non-null assertion.
        return builder!!.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION, averageSp)
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE, 0f);
    }
}
