/*
 * Copies an oxygen-saturation value into byte 7 of the caller's buffer and leaves the buffer
 * untouched for every other field.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value

internal object GoogleFitControllerImportOxygenMeasurementsClosure : (ByteArray, Field, Value) -> Unit {
    override fun invoke(data: ByteArray, field: Field, value: Value) {
        if(field == HealthFields.FIELD_OXYGEN_SATURATION)
        {
            // Truncates, so 97.6 becomes 97.
            data[7] = value.asFloat().toInt().toByte()
        }
    }
}
