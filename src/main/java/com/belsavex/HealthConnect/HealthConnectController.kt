package com.belsavex.HealthConnect

import android.content.Context
import android.content.Intent
import android.health.connect.HealthConnectException
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.FragmentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Length
import com.belsavex.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import kotlin.reflect.KClass

/**
 * Health Connect for the native core: permissions, imports (each record reaches the core as a 9-byte time
 * header and the type's payload, words and dwords little-endian), delete and export of the app's own records.
 */
class HealthConnectController {

    @Volatile
    var mListenerPtr: Long = 0

    // Raised by every import: a callback of an older import is dropped
    @Volatile
    var importIndex: Long = 0

    private val scope = CoroutineScope(Dispatchers.IO)

    fun setListener(listener: Long) {
        mListenerPtr = listener
    }

    fun requestPermission(measurementTypeCode: Int, isExport: Boolean) {
        permissionLauncher.launch(Triple(mListenerPtr, measurementTypeCode, isExport))
    }

    fun hasPermission(measurementTypeCode: Int, isExport: Boolean) {
        scope.launch(block = HealthConnectControllerHasPermissionClosure(measurementTypeCode, isExport, this))
    }

    // Deletes the app's own records of the type within [start, end) (ms)
    fun deleteMeasurement(measurementTypeCode: Int, start: Long, end: Long, guid: String) {
        val client = try {
            HealthConnectClient.getOrCreate(context)
        } catch (e: Exception) {
            Logger.err("HealthConnect:deleteMeasurement", e)
            onDeleteResult(mListenerPtr, guid, false)
            return
        }
        scope.launch(block = HealthConnectControllerDeleteMeasurementClosure(
            measurementTypeCodeToRecords(measurementTypeCode),
            client,
            TimeRangeFilter.between(Instant.ofEpochMilli(start), Instant.ofEpochMilli(end)),
            this,
            guid))
    }

    // Daily totals from start to the end of end's day, 5-minute points from start to end
    fun importActivityMeasurements(start: Long, end: Long, shouldNotifyRealtime: Boolean) {
        val startCal = Calendar.getInstance().apply { timeInMillis = start }
        val endCal = Calendar.getInstance().apply { timeInMillis = end }
        val endAggCal = Calendar.getInstance().apply {
            timeInMillis = end
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, 1)
        }
        val metrics: Set<AggregateMetric<Comparable<*>>> = setOf(
            StepsRecord.COUNT_TOTAL,
            DistanceRecord.DISTANCE_TOTAL,
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL
        )
        scope.launch(block = HealthConnectControllerImportActivityMeasurementsClosure(startCal, endAggCal, metrics, shouldNotifyRealtime, this, ++importIndex, endCal))
    }

    fun importWeightMeasurements(start: Long, end: Long, readingTypeCode: Int, isKg: Boolean) =
        importMeasurements(WeightRecord::class, readingTypeCode, start, end, HealthConnectControllerImportWeightMeasurementsPayloadClosure(isKg, this), HealthConnectControllerImportWeightMeasurementsTimeClosure)

    fun doImportHRVMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(HeartRateVariabilityRmssdRecord::class, readingTypeCode, start, end, HealthConnectControllerDoImportHRVMeasurementsPayloadClosure(), HealthConnectControllerDoImportHRVMeasurementsTimeClosure)

    fun importRespirationRateMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(RespiratoryRateRecord::class, readingTypeCode, start, end, HealthConnectControllerImportRespirationRateMeasurementsPayloadClosure(), HealthConnectControllerImportRespirationRateMeasurementsTimeClosure)

    fun importBloodPressureMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(BloodPressureRecord::class, readingTypeCode, start, end, HealthConnectControllerImportBloodPressureMeasurementsPayloadClosure, HealthConnectControllerImportBloodPressureMeasurementsTimeClosure)

    fun importGlucoseMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(BloodGlucoseRecord::class, readingTypeCode, start, end, HealthConnectControllerImportGlucoseMeasurementsPayloadClosure(this), HealthConnectControllerImportGlucoseMeasurementsTimeClosure)

    fun importHeartRateMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(HeartRateRecord::class, readingTypeCode, start, end, HealthConnectControllerImportHeartRateMeasurementsPayloadClosure, HealthConnectControllerImportHeartRateMeasurementsTimeClosure)

    fun importOxygenMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(OxygenSaturationRecord::class, readingTypeCode, start, end, HealthConnectControllerImportOxygenMeasurementsPayloadClosure, HealthConnectControllerImportOxygenMeasurementsTimeClosure)

    fun importSleepMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(SleepSessionRecord::class, readingTypeCode, start, end, HealthConnectControllerImportSleepMeasurementsPayloadClosure(this), HealthConnectControllerImportSleepMeasurementsTimeClosure)

    fun importTemperatureMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(BodyTemperatureRecord::class, readingTypeCode, start, end, HealthConnectControllerImportTemperatureMeasurementsPayloadClosure(this), HealthConnectControllerImportTemperatureMeasurementsTimeClosure)

    fun importWaterIntakeMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(HydrationRecord::class, readingTypeCode, start, end, HealthConnectControllerImportWaterIntakeMeasurementsPayloadClosure(this), HealthConnectControllerImportWaterIntakeMeasurementsTimeClosure)

    fun importExerciseMeasurements(start: Long, end: Long, readingTypeCode: Int) =
        importMeasurements(ExerciseSessionRecord::class, readingTypeCode, start, end, HealthConnectControllerImportExerciseMeasurementsPayloadClosure(this), HealthConnectControllerImportExerciseMeasurementsTimeClosure)

    private fun importMeasurements(
        recordType: KClass<out Record>,
        readingTypeCode: Int,
        start: Long,
        end: Long,
        setter: suspend (Record) -> ByteArray,
        timeOf: (Record) -> Pair<Instant, ZoneOffset?>
    ) {
        val filter = TimeRangeFilter.between(Instant.ofEpochMilli(start), Instant.ofEpochMilli(end))
        scope.launch(block = HealthConnectControllerImportMeasurementsClosure(recordType, filter, setter, timeOf, this, ++importIndex, readingTypeCode))
    }

    // Steps and distance per interval: interval i runs from timestamp + offsets[i - 1] (timestamp for i = 0)
    // to timestamp + offsets[i]; distances are in distanceUnit
    fun exportActivity(timestamp: Long, offsets: LongArray, steps: IntArray, distances: FloatArray, distanceUnit: Int) {
        val records = offsets.indices.filter { steps[it] > 0 }.map {
            val (start, end) = interval(timestamp, offsets, it)
            StepsRecord(start, zoneOffset(start), end, zoneOffset(end), steps[it].toLong(), Metadata.autoRecorded(Device(type = Device.TYPE_PHONE)))
        } + getDistanceRecords(timestamp, offsets, distances, distanceUnit)
        scope.launch(block = HealthConnectControllerExportActivityClosure(records, this))
    }

    private fun getDistanceRecords(timestamp: Long, offsets: LongArray, distances: FloatArray, distanceUnit: Int): List<Record> {
        val conv: (Float) -> Length = when (distanceUnit) {
            DISTANCE_METERS -> HealthConnectControllerGetDistanceRecordsMetersClosure
            DISTANCE_MILES -> HealthConnectControllerGetDistanceRecordsMilesClosure
            DISTANCE_KILOMETERS -> HealthConnectControllerGetDistanceRecordsKilometersClosure
            DISTANCE_FEET -> HealthConnectControllerGetDistanceRecordsFeetClosure
            else -> HealthConnectControllerGetDistanceRecordsDefaultUnitClosure
        }
        return offsets.indices.filter { distances[it] > 0 }.map {
            val (start, end) = interval(timestamp, offsets, it)
            DistanceRecord(start, zoneOffset(start), end, zoneOffset(end), conv(distances[it]), Metadata.autoRecorded(Device(type = Device.TYPE_PHONE)))
        }
    }

    private fun interval(timestamp: Long, offsets: LongArray, i: Int) =
        Instant.ofEpochMilli(timestamp + offsets.getOrElse(i - 1) { 0 }) to Instant.ofEpochMilli(timestamp + offsets[i])

    private fun zoneOffset(time: Instant): ZoneOffset = ZoneId.systemDefault().rules.getOffset(time)

    // Calls block on every record of the type within the filter, page by page
    internal suspend fun readRecords(recordType: KClass<out Record>, filter: TimeRangeFilter, block: suspend (Record) -> Unit) {
        val client = HealthConnectClient.getOrCreate(context)
        var pageToken: String? = null
        do {
            val response = client.readRecords(ReadRecordsRequest(recordType, filter, pageToken = pageToken))
            for (record in response.records)
                block(record)
            pageToken = response.pageToken
        } while (pageToken != null)
    }

    fun getRecordId(context: Context, record: Record): String? = record.metadata.id

    // Local date and time at the offset (the device's zone when null): year (word), month, day, hour, minute,
    // second, then the offset in minutes (word)
    fun writeTime(data: ByteArray, time: Instant, offset: ZoneOffset?) {
        val zone = offset ?: zoneOffset(time)
        val t = LocalDateTime.ofInstant(time, zone)
        data.writeWord(0, t.year)
        data[2] = t.monthValue.toByte()
        data[3] = t.dayOfMonth.toByte()
        data[4] = t.hour.toByte()
        data[5] = t.minute.toByte()
        data[6] = t.second.toByte()
        data.writeWord(7, zone.totalSeconds / 60)
    }

    fun writeDword(data: ByteArray, offset: Int, value: Int) {
        for (i in 0..3)
            data[offset + i] = (value shr (8 * i)).toByte()
    }

    fun ByteArray.writeWord(offset: Int, value: Int) {
        this[offset] = value.toByte()
        this[offset + 1] = (value shr 8).toByte()
    }

    companion object {
        private const val PERMISSION_ACTIVITY = 1201
        private const val PERMISSION_SLEEP = 1202
        private const val PERMISSION_TEMPERATURE = 1203
        private const val PERMISSION_GLUCOSE = 1204
        private const val PERMISSION_BLOOD_PRESSURE = 1205
        private const val PERMISSION_PULSE = 1207
        private const val PERMISSION_OXYGEN = 1208
        private const val PERMISSION_WEIGHT = 1209
        private const val PERMISSION_HRV = 1211
        private const val PERMISSION_RESPIRATION = 1212
        private const val PERMISSION_WATER = 1213
        private const val PERMISSION_EXERCISE = 1214

        private const val DISTANCE_METERS = 0
        private const val DISTANCE_MILES = 1
        private const val DISTANCE_KILOMETERS = 2
        private const val DISTANCE_FEET = 3

        lateinit var context: Context

        private lateinit var permissionLauncher: ActivityResultLauncher<Triple<Long, Int, Boolean>>

        @JvmStatic
        fun create(context: Context): HealthConnectController {
            Companion.context = context.applicationContext
            return HealthConnectController()
        }

        // The permission request: its input (listener, measurement type code, isExport) is also its result,
        // as the granted permissions are read again once the screen closes
        @JvmStatic
        fun registerContracts(activity: FragmentActivity) {
            context = activity.applicationContext
            permissionLauncher = activity.registerForActivityResult(object : ActivityResultContract<Triple<Long, Int, Boolean>, Triple<Long, Int, Boolean>>() {
                private val contract = PermissionController.createRequestPermissionResultContract()
                private lateinit var input: Triple<Long, Int, Boolean>

                override fun createIntent(context: Context, input: Triple<Long, Int, Boolean>): Intent {
                    this.input = input
                    return contract.createIntent(context, measurementTypeCodeToPermissions(input.second, input.third).toSet())
                }

                override fun parseResult(resultCode: Int, intent: Intent?) = input
            }) { result ->
                CoroutineScope(Dispatchers.IO).launch(block = HealthConnectControllerRegisterContractsResultClosure(result))
            }
        }

        @JvmStatic
        fun measurementTypeCodeToPermissions(measurementTypeCode: Int, isExport: Boolean): Collection<String> =
            measurementTypeCodeToRecords(measurementTypeCode).map {
                if (isExport) HealthPermission.getWritePermission(it) else HealthPermission.getReadPermission(it)
            }

        private fun measurementTypeCodeToRecords(measurementTypeCode: Int): Set<KClass<out Record>> = when (measurementTypeCode) {
            PERMISSION_ACTIVITY -> setOf(StepsRecord::class, DistanceRecord::class, ActiveCaloriesBurnedRecord::class, FloorsClimbedRecord::class)
            PERMISSION_SLEEP -> setOf(SleepSessionRecord::class)
            PERMISSION_TEMPERATURE -> setOf(BodyTemperatureRecord::class)
            PERMISSION_GLUCOSE -> setOf(BloodGlucoseRecord::class)
            PERMISSION_BLOOD_PRESSURE -> setOf(BloodPressureRecord::class)
            PERMISSION_PULSE -> setOf(HeartRateRecord::class)
            PERMISSION_OXYGEN -> setOf(OxygenSaturationRecord::class)
            PERMISSION_WEIGHT -> setOf(WeightRecord::class, BodyFatRecord::class, BasalMetabolicRateRecord::class, LeanBodyMassRecord::class, BodyWaterMassRecord::class)
            PERMISSION_HRV -> setOf(HeartRateVariabilityRmssdRecord::class)
            PERMISSION_RESPIRATION -> setOf(RespiratoryRateRecord::class)
            PERMISSION_WATER -> setOf(HydrationRecord::class)
            PERMISSION_EXERCISE -> setOf(ExerciseSessionRecord::class, StepsRecord::class, DistanceRecord::class, ActiveCaloriesBurnedRecord::class,
                TotalCaloriesBurnedRecord::class, CyclingPedalingCadenceRecord::class, StepsCadenceRecord::class)
            else -> emptySet()
        }

        // connect-client passes the platform's exception on as the cause of its own
        @JvmStatic
        fun isQuotaException(e: Exception): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                listOf(e, e.cause).any { it is HealthConnectException && it.errorCode == HealthConnectException.ERROR_RATE_LIMIT_EXCEEDED }

        @JvmStatic
        external fun onRequestPermissionResult(listener: Long, granted: Boolean)

        @JvmStatic
        external fun onPermissionsQuotaExceeded()

        @JvmStatic
        external fun onHasPermissionResult(listener: Long, measurementTypeCode: Int, isExport: Boolean, granted: Boolean)

        @JvmStatic
        external fun onDeleteResult(listener: Long, guid: String, success: Boolean)

        @JvmStatic
        external fun onImportData(listener: Long, model: String?, manufacturer: String?, id: String?, readingTypeCode: Int, data: ByteArray)

        @JvmStatic
        external fun onImportFinished(listener: Long, readingTypeCode: Int, success: Boolean, error: String?)

        @JvmStatic
        external fun onImportQuotaExceeded(listener: Long, readingTypeCode: Int)

        @JvmStatic
        external fun onImportTooBig(listener: Long, readingTypeCode: Int)

        @JvmStatic
        external fun onExportFinished(listener: Long, success: Boolean, error: String?)
    }
}
