/*
 * Finishes a Google Fit data point from a prepared builder by setting its sleep segment type to
 * the plain sleep stage.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.SleepStages

internal object GoogleFitControllerImportSleepMeasurementsClosure : (DataPoint.Builder, String) -> DataPoint {

    override fun invoke(builder : DataPoint.Builder, activityType : String) : DataPoint {
        // The built point keeps whatever the builder already held, plus this one field.
        return builder.setField(Field.FIELD_SLEEP_SEGMENT_TYPE, SleepStages.SLEEP).build()
    }

}
