/*
 * Fills a blood pressure point builder and returns that same builder. Systolic and diastolic are
 * always written as floats, while body position and measurement location are written only when
 * they are positive.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal class GoogleFitControllerExportBloodPressureMeasurementClosure(
    private val systolic: Int,
    private val diastolic: Int,
    private val bodyPosition: Int,
    private val measurementLocation: Int
) : (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder = builder.apply {
        setField(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, systolic.toFloat())
        setField(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC, diastolic.toFloat())
        // A code of zero or below leaves the optional field absent from the point.
        if (bodyPosition > 0)
            setField(HealthFields.FIELD_BODY_POSITION, bodyPosition)
        if (measurementLocation > 0)
            setField(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION, measurementLocation)
    }
}
