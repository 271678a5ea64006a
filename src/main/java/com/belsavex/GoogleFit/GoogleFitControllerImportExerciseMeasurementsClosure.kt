/*
 * Finishes a data point builder by storing the given activity type string in the activity field,
 * then returns the built point.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field

object GoogleFitControllerImportExerciseMeasurementsClosure : (DataPoint.Builder, String) -> DataPoint {
    override fun invoke(builder: DataPoint.Builder, type: String): DataPoint {
        return builder.setActivityField(Field.FIELD_ACTIVITY, type)
            .build();
    }
}
