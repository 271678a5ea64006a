/*
 * Fills an oxygen saturation summary point. It sets the stored start and end as a millisecond
 * interval, then the minimum, maximum and average saturation, and finally zero for all three
 * supplemental flow rate fields, returning the result of the last setter.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerExportStatisticOximetryMeasurementClosure(private val startTimestamp: Long, private val endTimestamp: Long, private val minSpO2: Float, private val maxSpO2: Float, private val averageSpO2: Float) :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    /**
     * The timestamps are used as given, with no base offset. For example, 60_000 to 120_000 marks
     * a one-minute span.
     */
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder.setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION_MIN, minSpO2)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION_MAX, maxSpO2)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION_AVERAGE, averageSpO2)
            // Supplemental oxygen flow rates are always exported as zero.
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_AVERAGE, 0f)
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MIN, 0f)
            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MAX, 0f)

}
