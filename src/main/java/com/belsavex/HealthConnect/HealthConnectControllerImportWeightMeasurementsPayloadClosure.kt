package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.math.roundToInt

internal class HealthConnectControllerImportWeightMeasurementsPayloadClosure(
    private val isKg: Boolean,
    private val controller: HealthConnectController
) : suspend (Record) -> ByteArray
{
    override suspend fun invoke(record: Record): ByteArray
    {
        val weightRecord = record as WeightRecord
        val weight = ((if (isKg) weightRecord.weight.inKilograms else weightRecord.weight.inPounds) * 100).roundToInt()
        // Companion records are looked up within 1 ms of the weight sample, from the same data origin
        val bodyFatRecords = HealthConnectClient.getOrCreate(HealthConnectController.context).readRecords(
            ReadRecordsRequest(BodyFatRecord::class, TimeRangeFilter.between(weightRecord.time.minusMillis(1), weightRecord.time.plusMillis(1)), setOf(record.metadata.dataOrigin))
        ).records
        val body_fat = (if (bodyFatRecords.size == 1) bodyFatRecords[0] else null)?.percentage?.let { (it.value * 100).roundToInt() } ?: 0
        val bmrRecords = HealthConnectClient.getOrCreate(HealthConnectController.context).readRecords(
            ReadRecordsRequest(BasalMetabolicRateRecord::class, TimeRangeFilter.between(weightRecord.time.minusMillis(1), weightRecord.time.plusMillis(1)), setOf(record.metadata.dataOrigin))
        ).records
        val BMR = (if (bmrRecords.size == 1) bmrRecords[0] else null)?.basalMetabolicRate?.inKilocaloriesPerDay?.roundToInt() ?: 0
        val leanBodyMassRecords = HealthConnectClient.getOrCreate(HealthConnectController.context).readRecords(
            ReadRecordsRequest(LeanBodyMassRecord::class, TimeRangeFilter.between(weightRecord.time.minusMillis(1), weightRecord.time.plusMillis(1)), setOf(record.metadata.dataOrigin))
        ).records
        val muscle_mass = ((if (leanBodyMassRecords.size == 1) leanBodyMassRecords[0] else null)?.mass?.run { if (isKg) inKilograms else inPounds })?.toInt() ?: 0
        val bodyWaterMassRecords = HealthConnectClient.getOrCreate(HealthConnectController.context).readRecords(
            ReadRecordsRequest(BodyWaterMassRecord::class, TimeRangeFilter.between(weightRecord.time.minusMillis(1), weightRecord.time.plusMillis(1)), setOf(record.metadata.dataOrigin))
        ).records
        val hydration = ((if (bodyWaterMassRecords.size == 1) bodyWaterMassRecords[0] else null)?.mass?.run { if (isKg) inKilograms else inPounds })?.toInt() ?: 0
        // Five 16-bit words: weight, body fat, BMR, muscle mass, body water
        return with(controller) {
            ByteArray(10).apply {
                writeWord(0, weight)
                writeWord(2, body_fat)
                writeWord(4, BMR)
                writeWord(6, muscle_mass)
                writeWord(8, hydration)
            }
        }
    }
}
