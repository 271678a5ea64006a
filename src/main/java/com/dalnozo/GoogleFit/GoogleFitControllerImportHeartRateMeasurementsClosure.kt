/*
 * Copies a heart-rate value into a byte buffer, ignoring every field other than beats per minute.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value

internal object GoogleFitControllerImportHeartRateMeasurementsClosure : ((ByteArray, Field, Value) -> Unit) {
    override fun invoke(data: ByteArray, field: Field, value: Value) {
        if (field == Field.FIELD_BPM) {
            // The float is truncated and then narrowed to a signed byte, so 150.7 bpm becomes 150
            // and is stored as -106. The buffer must hold at least eight bytes.
            data[7] = value.asFloat().toInt().toByte()
        }
    }
}
