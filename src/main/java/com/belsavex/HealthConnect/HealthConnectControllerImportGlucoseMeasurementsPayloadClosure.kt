package com.belsavex.HealthConnect

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.Record
import kotlin.math.roundToInt

// Glucose in mmol/L x 100 (word), relation to meal
internal class HealthConnectControllerImportGlucoseMeasurementsPayloadClosure(
    private val controller: HealthConnectController
) : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as BloodGlucoseRecord
        return with(controller) {
            ByteArray(3).apply {
                writeWord(0, (rr.level.inMillimolesPerLiter * 100).roundToInt())
                this[2] = rr.relationToMeal.toByte()
            }
        }
    }
}
