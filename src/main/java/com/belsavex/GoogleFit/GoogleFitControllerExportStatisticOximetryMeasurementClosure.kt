/*
 * Fills a builder with a millisecond time interval plus minimum, maximum and average oxygen
 * saturation. Every supplemental oxygen flow rate statistic is set to zero.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerExportStatisticOximetryMeasurementClosure(private val startTime: Long, private val endTime: Long, private val minSp: Float, private val maxSp: Float, private val averageSp: Float) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        // Start and end are absolute times in milliseconds, not offsets. The chained calls all
        // modify and return the same builder.
        return builder!!.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION_MIN, minSp)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION_MAX, maxSp)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION_AVERAGE, averageSp)
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_AVERAGE, 0f)
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MIN, 0f)
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MAX, 0f);
    }
}
