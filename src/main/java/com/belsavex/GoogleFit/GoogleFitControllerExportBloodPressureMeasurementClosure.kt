/*
 * Fills a blood pressure data point builder with systolic and diastolic readings converted to
 * floats. Body position and measurement location are added only when they are positive, and the
 * same builder is returned.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal class GoogleFitControllerExportBloodPressureMeasurementClosure(private val systolic: Int, private val diastolic: Int, private val bodyPosition: Int, private val measurementLocation: Int) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        val pressurePoint: DataPoint.Builder = builder!!.setField(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, systolic.toFloat())
            .setField(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC, diastolic.toFloat());
        // A zero or negative code leaves the optional field unset, so a caller passes 0 to omit
        // it.
        if (bodyPosition > 0) {
            pressurePoint.setField(HealthFields.FIELD_BODY_POSITION, bodyPosition);
        }
        if (measurementLocation > 0) {
            pressurePoint.setField(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION, measurementLocation);
        }
        return pressurePoint;
    }
}
