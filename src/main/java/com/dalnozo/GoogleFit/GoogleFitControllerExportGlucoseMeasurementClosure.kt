/*
 * Fills a blood glucose point builder and returns that same builder. The glucose level is always
 * set, while meal relation, sleep relation, meal type and specimen source are each set only when
 * positive.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields

internal class GoogleFitControllerExportGlucoseMeasurementClosure(
    private val glucoseLevel: Float,
    private val relationToMeal: Int,
    private val relationToSleep: Int,
    private val mealType: Int,
    private val specimenSource: Int
) : (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder = builder.apply {
        setField(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, glucoseLevel)
        // Each guard is checked on its own. For example, relationToMeal 2 with mealType 0 sets
        // only the meal relation field.
        if (relationToMeal > 0)
            setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL, relationToMeal)
        if (relationToSleep > 0)
            setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP, relationToSleep)
        if (mealType > 0)
            // Meal type uses the general Field constant, unlike the HealthFields constants used
            // for the other fields.
            setField(Field.FIELD_MEAL_TYPE, mealType)
        if (specimenSource > 0)
            setField(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE, specimenSource)
    }
}
