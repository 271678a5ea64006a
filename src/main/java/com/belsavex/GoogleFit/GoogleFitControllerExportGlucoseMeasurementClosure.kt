package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields
import kotlin.jvm.internal.Lambda

internal class GoogleFitControllerExportGlucoseMeasurementClosure(private val glucose: Float, private val relationToMeal: Int, private val relationToSleep: Int, private val mealType: Int, private val specimenSource: Int) : Lambda<DataPoint.Builder?>(1), Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(exportSet: DataPoint.Builder?): DataPoint.Builder {
        val add_glucose_data: DataPoint.Builder = exportSet!!.setField(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, glucose);
        if (relationToMeal > 0) {
            add_glucose_data.setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL, relationToMeal);
        }
        if (relationToSleep > 0) {
            add_glucose_data.setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP, relationToSleep);
        }
        if (mealType > 0) {
            add_glucose_data.setField(Field.FIELD_MEAL_TYPE, mealType);
        }
        if (specimenSource > 0) {
            add_glucose_data.setField(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE, specimenSource);
        }
        return add_glucose_data;
    }
}
