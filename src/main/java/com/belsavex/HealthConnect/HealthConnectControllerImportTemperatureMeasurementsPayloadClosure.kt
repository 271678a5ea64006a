package com.belsavex.HealthConnect

import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.Record
import kotlin.math.roundToInt

// Temperature in degrees Celsius x 100 (word), measurement location
internal class HealthConnectControllerImportTemperatureMeasurementsPayloadClosure(
    private val controller: HealthConnectController
) : suspend (Record) -> ByteArray {
    override suspend operator fun invoke(r: Record): ByteArray {
        val rr = r as BodyTemperatureRecord
        return with(controller) {
            ByteArray(3).apply {
                writeWord(0, (rr.temperature.inCelsius * 100).roundToInt())
                this[2] = rr.measurementLocation.toByte()
            }
        }
    }
}
