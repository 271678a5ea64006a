/*
 * Optionally adds a body temperature measurement location to a point builder and returns that same
 * builder.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal class GoogleFitControllerExportTemperatureMeasurementClosure(private val measurementLocation: Int) :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder.apply {
            // Only codes 1 through 6 are written. A code of 0, 7 or below zero leaves the location
            // unset.
            if (measurementLocation in 1..6)
                setField(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION, measurementLocation)
        }
}
