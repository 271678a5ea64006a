/*
 * Writes one blood pressure field value into fixed slots of a caller-supplied buffer: systolic at
 * index 7, diastolic at 8, body position at 9 and measurement location at 10. Any other field
 * leaves the buffer unchanged. The buffer must hold at least 11 bytes.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value

object GoogleFitControllerImportBloodPressureMeasurementsClosure : (ByteArray, Field, Value) -> Unit {
    override fun invoke(buffer: ByteArray, field: Field, value: Value) {
        when (field) {
            HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC -> {
                // The float is truncated to an int, then to a byte, so readings above 127 wrap
                // negative (135 becomes -121).
                buffer[7] = (value.asFloat().toInt()).toByte();
            }
            HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC -> {
                buffer[8] = (value.asFloat().toInt()).toByte();
            }
            HealthFields.FIELD_BODY_POSITION -> {
                // Only codes 1 to 3 are kept, and any other code is stored as 0.
                val bodyPos: Int = when (value.asInt()) {
                    1 -> 1
                    2 -> 2
                    3 -> 3
                    else -> 0
                };
                buffer[9] = bodyPos.toByte();
            }
            HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION -> {
                // Codes 1 to 4 pass through, and any other code becomes 0.
                val bodyLocation: Int = when (value.asInt()) {
                    1 -> 1
                    2 -> 2
                    3 -> 3
                    4 -> 4
                    else -> 0
                };
                buffer[10] = bodyLocation.toByte();
            }
        }
    }
}
