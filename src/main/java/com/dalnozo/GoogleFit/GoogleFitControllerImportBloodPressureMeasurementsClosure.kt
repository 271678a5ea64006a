/*
 * Stores one blood pressure field per call at a fixed offset of a byte array the caller owns, and
 * ignores every other field. The array must hold at least 11 bytes.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value

internal object GoogleFitControllerImportBloodPressureMeasurementsClosure: (ByteArray, Field, Value) -> Unit {
    override fun invoke(data: ByteArray, field: Field, value: Value) {
        if (field == HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC) {
            // The float is cut to a whole number and then to a signed byte, so 130 is stored as
            // -126.
            data[7] = value.asFloat().toInt().toByte()
        } else if (field == HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC) {
            data[8] = value.asFloat().toInt().toByte()
        } else if (field == HealthFields.FIELD_BODY_POSITION) {
            // Body position codes 1 to 3 are kept, and any other code is stored as 0.
            data[9] = when (value.asInt()) {
                1 -> 1
                2 -> 2
                3 -> 3
                else -> 0
            }.toByte()
        } else if (field == HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION) {
            // Location codes 1 to 4 are kept, and any other code becomes 0.
            data[10] = when (value.asInt()) {
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 4
                else -> 0
            }.toByte()
        }
    }
}
