/*
 * Turns a data point builder into a finished point by storing the given activity type string in
 * the activity field.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field

internal object GoogleFitControllerImportExerciseMeasurementsClosure : ((DataPoint.Builder, String) -> DataPoint) {
    override fun invoke(builder: DataPoint.Builder, type: String): DataPoint = builder.setActivityField(Field.FIELD_ACTIVITY, type)
        .build()
}
