package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields

internal class GoogleFitControllerExportGlucoseMeasurementClosure(
    private val glucoseLevel: Float,
    private val relationToMeal: Int,
    private val relationToSleep: Int,
    private val mealType: Int,
    private val bloodType: Int
) : (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(exportSet: DataPoint.Builder): DataPoint.Builder = exportSet.apply {
        setField(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, glucoseLevel)
        if (relationToMeal > 0)
            setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL, relationToMeal)
        if (relationToSleep > 0)
            setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP, relationToSleep)
        if (mealType > 0)
            setField(Field.FIELD_MEAL_TYPE, mealType)
        if (bloodType > 0)
            setField(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE, bloodType)
    }
}
