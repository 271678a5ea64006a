/*
 * Copies a heart-rate reading into byte 7 of a buffer that must hold at least eight bytes; other
 * fields are ignored.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value

object GoogleFitControllerImportHeartRateMeasurementsClosure : (ByteArray, Field, Value) -> Unit {
    override fun invoke(buffer: ByteArray, field: Field, value: Value) {
        if (field == Field.FIELD_BPM) {
            // The float is truncated, so 72.9 bpm stores 72.
            buffer[7] = value.asFloat().toInt().toByte();
        }
    }
}
