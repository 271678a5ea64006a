package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields
import kotlin.jvm.internal.Lambda

internal class GoogleFitControllerExportTemperatureMeasurementClosure(private val measurementLocation: Int) : Lambda<DataPoint.Builder?>(1), Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(buildSetWithPoints: DataPoint.Builder?): DataPoint.Builder {
        var add_temp_set: DataPoint.Builder? = buildSetWithPoints;
        // only locations in the range 1..6 are set
        if (1 <= measurementLocation && measurementLocation < 7) {
            add_temp_set = add_temp_set!!.setField(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION, measurementLocation);
        }
        return add_temp_set!!;
    }
}
