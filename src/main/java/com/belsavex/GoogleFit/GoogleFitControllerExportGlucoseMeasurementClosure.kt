/*
 * Fills a blood glucose data point builder with the glucose level and up to four optional codes:
 * meal relation, sleep relation, meal type and specimen source.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields

internal class GoogleFitControllerExportGlucoseMeasurementClosure(private val glucose: Float, private val relationToMeal: Int, private val relationToSleep: Int, private val mealType: Int, private val specimenSource: Int) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        val glucosePoint: DataPoint.Builder = builder!!.setField(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, glucose);
        // Each optional code is written only when positive, so 0 leaves it unset; for example,
        // relationToMeal 0 with mealType 2 sets only the meal type.
        if (relationToMeal > 0) {
            glucosePoint.setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL, relationToMeal);
        }
        if (relationToSleep > 0) {
            glucosePoint.setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP, relationToSleep);
        }
        if (mealType > 0) {
            glucosePoint.setField(Field.FIELD_MEAL_TYPE, mealType);
        }
        if (specimenSource > 0) {
            glucosePoint.setField(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE, specimenSource);
        }
        return glucosePoint;
    }
}
