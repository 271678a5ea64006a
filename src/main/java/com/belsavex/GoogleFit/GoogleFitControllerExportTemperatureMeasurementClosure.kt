/*
 * Optionally tags a body temperature data point builder with a measurement location, leaving its
 * other fields untouched.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal class GoogleFitControllerExportTemperatureMeasurementClosure(private val measurementLocation: Int) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        var temperaturePoint: DataPoint.Builder? = builder;
        // only locations in the range 1..6 are set
        if (1 <= measurementLocation && measurementLocation < 7) {
            // A location of 0 or 7 skips this step, and the builder is returned as given; a null
            // builder throws in either case.
            temperaturePoint = temperaturePoint!!.setField(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION, measurementLocation);
        }
        return temperaturePoint!!;
    }
}
