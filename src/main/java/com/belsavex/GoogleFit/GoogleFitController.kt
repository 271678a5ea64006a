package com.belsavex.GoogleFit

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessActivities
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.data.Value
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionInsertRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.tasks.Tasks
import com.belsavex.logger.Logger

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class GoogleFitController private constructor(private val activity: Activity) {

    // a newer import cancels an older one
    @Volatile
    var importIndex: Long = 0

    private val scope = CoroutineScope(Dispatchers.IO)

    private val fitnessOptions: FitnessOptions = FitnessOptions.builder().apply {
        for (type in listOf(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_DISTANCE_DELTA, DataType.TYPE_ACTIVITY_SEGMENT,
            DataType.TYPE_SLEEP_SEGMENT, DataType.TYPE_WEIGHT, DataType.TYPE_BODY_FAT_PERCENTAGE, DataType.TYPE_HEART_RATE_BPM,
            HealthDataTypes.TYPE_BLOOD_PRESSURE, HealthDataTypes.TYPE_BLOOD_GLUCOSE, HealthDataTypes.TYPE_OXYGEN_SATURATION,
            HealthDataTypes.TYPE_BODY_TEMPERATURE)) {
            addDataType(type, FitnessOptions.ACCESS_READ)
            addDataType(type, FitnessOptions.ACCESS_WRITE)
        }
    }.build()

    fun setListener(listenerPtr: Long) {
        mListenerPtr = listenerPtr
    }

    // imports: each ends in onImportFinished(typeCode), after onImportData per point

    fun importActivityMeasurements(startTime: Long, endTime: Long) {
        val curImportIndex = ++importIndex
        withAccount({ error -> onImportFinished(mListenerPtr, 15, false, error) }) { account ->
            // a range up to now also sends today's totals
            val cal = Calendar.getInstance()
            val end = if (endTime < cal.timeInMillis) endTime else cal.timeInMillis
            val request = DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
                .aggregate(DataType.TYPE_DISTANCE_DELTA)
                .bucketByTime(5, TimeUnit.MINUTES)
                .setTimeRange(startTime, end, TimeUnit.MILLISECONDS)
                .build()
            Fitness.getHistoryClient(activity, account).readData(request).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    if (curImportIndex == importIndex)
                        onImportFinished(mListenerPtr, 15, false, task.exception?.message)
                    return@addOnCompleteListener
                }
                scope.launch(block = GoogleFitControllerImportActivityMeasurementsProcessPointsClosure(task,
                    GoogleFitControllerImportActivityMeasurementsFilterClosure(activity), this, activity,
                    ::sendActivity, cal, end, account, curImportIndex))
            }
        }
    }

    fun importHeartRateMeasurements(readingTypeCode: Int, startTime: Long, endTime: Long) {
        importMeasurements(DataType.TYPE_HEART_RATE_BPM, readingTypeCode, startTime, endTime,
            GoogleFitControllerImportHeartRateMeasurementsClosure, GoogleFitControllerImportMeasurementsClosure(8))
    }

    fun importBloodPressureMeasurements(readingTypeCode: Int, startTime: Long, endTime: Long) {
        importMeasurements(HealthDataTypes.TYPE_BLOOD_PRESSURE, readingTypeCode, startTime, endTime,
            GoogleFitControllerImportBloodPressureMeasurementsClosure, GoogleFitControllerImportMeasurementsClosure(11))
    }

    fun importOxygenMeasurements(readingTypeCode: Int, startTime: Long, endTime: Long) {
        importMeasurements(HealthDataTypes.TYPE_OXYGEN_SATURATION, readingTypeCode, startTime, endTime,
            GoogleFitControllerImportOxygenMeasurementsClosure, GoogleFitControllerImportMeasurementsClosure(8))
    }

    fun importExerciseMeasurements(typeCode: Int, startTime: Long, endTime: Long) {
        importSessions(DataType.TYPE_ACTIVITY_SEGMENT, typeCode, startTime, endTime, GoogleFitControllerImportExerciseMeasurementsClosure)
    }

    fun importSleepMeasurements(typeCode: Int, startTime: Long, endTime: Long) {
        importSessions(DataType.TYPE_SLEEP_SEGMENT, typeCode, startTime, endTime, GoogleFitControllerImportSleepMeasurementsClosure)
    }

    private fun importMeasurements(dataType: DataType, readingTypeCode: Int, startTime: Long, endTime: Long,
                                   setter: (ByteArray, Field, Value) -> Unit, arrayCreator: suspend (DataPoint) -> ByteArray) {
        val curImportIndex = ++importIndex
        withAccount({ error -> onImportFinished(mListenerPtr, readingTypeCode, false, error) }) { account ->
            val request = DataReadRequest.Builder()
                .read(dataType)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build()
            Fitness.getHistoryClient(activity, account).readData(request).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    if (curImportIndex == importIndex)
                        onImportFinished(mListenerPtr, readingTypeCode, false, task.exception?.message)
                    return@addOnCompleteListener
                }
                scope.launch(block = GoogleFitControllerImportMeasurementsProcessPointsClosure(task, arrayCreator, this, setter,
                    curImportIndex, activity, readingTypeCode))
            }
        }
    }

    private fun importSessions(type: DataType, typeCode: Int, startTime: Long, endTime: Long,
                               defaultBuilder: (DataPoint.Builder, String) -> DataPoint) {
        ++importIndex
        withAccount({ error -> onImportFinished(mListenerPtr, typeCode, false, error) }) { account ->
            val builder = SessionReadRequest.Builder()
                .read(type)
                .readSessionsFromAllApps()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            val request = (if (type == DataType.TYPE_SLEEP_SEGMENT) builder.includeSleepSessions() else builder.includeActivitySessions()).build()
            Fitness.getSessionsClient(activity, account).readSession(request).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    onImportFinished(mListenerPtr, typeCode, false, task.exception?.message)
                    return@addOnCompleteListener
                }
                scope.launch(block = GoogleFitControllerImportSessionMeasurementsProcessSessionsClosure(task, activity, type, defaultBuilder,
                    { point -> sendSession(point, type.fields[0], typeCode) }, typeCode))
            }
        }
    }

    // activity record: time (7 bytes), steps and distance in metres (4 bytes each, little endian)
    private fun sendActivity(otherWatchModel: String?, otherWatchSerial: String?, packageName: String?, timestamp: Long, steps: Int, distance: Int) {
        val data = ByteArray(15)
        writeTime(data, timestamp)
        writeDword(data, 7, steps)
        writeDword(data, 11, distance)
        onImportData(mListenerPtr, otherWatchModel, packageName, otherWatchSerial, 15, data)
    }

    // session record: start time (7 bytes), duration in seconds (4 bytes), then the sleep stage (1 byte) or the activity name
    private fun sendSession(point: DataPoint, field: Field, typeCode: Int) {
        val value = point.getValue(field)
        val payload = if (field == Field.FIELD_ACTIVITY) value.asActivity().toByteArray() else byteArrayOf(value.asInt().toByte())
        val data = ByteArray(11 + payload.size)
        writeTime(data, point, true)
        writeDword(data, 7, (point.getEndTime(TimeUnit.SECONDS) - point.getStartTime(TimeUnit.SECONDS)).toInt())
        payload.copyInto(data, 11)
        onImportData(mListenerPtr, point.dataSource.device?.model, point.dataSource.device?.manufacturer,
            getPointId(activity, point), typeCode, data)
    }

    // the same id for all points of one sample (steps and distance alike): app, device and interval
    fun getPointId(context: Context, point: DataPoint): String? {
        val source = point.originalDataSource
        return (source.appPackageName ?: context.packageName) + "/" + (source.device?.uid ?: "") + "/" +
            point.getStartTime(TimeUnit.MILLISECONDS) + "-" + point.getEndTime(TimeUnit.MILLISECONDS)
    }

    suspend fun getDailySteps(account: GoogleSignInAccount, context: Context): Int {
        val total = Fitness.getHistoryClient(context, account).readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA).await()
        return total.dataPoints.sumOf { it.getValue(Field.FIELD_STEPS).asInt() }
    }

    suspend fun getDailyDistance(account: GoogleSignInAccount, context: Context): Int {
        val total = Fitness.getHistoryClient(context, account).readDailyTotal(DataType.TYPE_DISTANCE_DELTA).await()
        return total.dataPoints.sumOf { it.getValue(Field.FIELD_DISTANCE).asFloat().toDouble() }.toInt()
    }

    // the point's time (its end, or its start if fromStart) as year (2 bytes, little endian), month, day, hours, minutes, seconds
    fun writeTime(data: ByteArray, point: DataPoint, fromStart: Boolean) {
        writeTime(data, if (fromStart) point.getStartTime(TimeUnit.MILLISECONDS) else point.getTimestamp(TimeUnit.MILLISECONDS))
    }

    private fun writeTime(data: ByteArray, time: Long) {
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        val year = cal.get(Calendar.YEAR)
        data[0] = year.toByte()
        data[1] = (year shr 8).toByte()
        data[2] = (cal.get(Calendar.MONTH) + 1).toByte()
        data[3] = cal.get(Calendar.DAY_OF_MONTH).toByte()
        data[4] = cal.get(Calendar.HOUR_OF_DAY).toByte()
        data[5] = cal.get(Calendar.MINUTE).toByte()
        data[6] = cal.get(Calendar.SECOND).toByte()
    }

    private fun writeDword(data: ByteArray, offset: Int, value: Int) {
        for (i in 0..3)
            data[offset + i] = (value shr (8 * i)).toByte()
    }

    // exports: each ends in onExportFinished

    fun exportWeightMeasurement(timestamp: Long, weight: Float) {
        insert(exportSet(DataType.TYPE_WEIGHT, timestamp, GoogleFitControllerExportWeightMeasurementClosure(weight)))
    }

    fun exportFatPercentMeasurement(timestamp: Long, fatPercent: Float) {
        insert(exportSet(DataType.TYPE_BODY_FAT_PERCENTAGE, timestamp, GoogleFitControllerExportFatPercentMeasurementClosure(fatPercent)))
    }

    fun exportBloodPressureMeasurement(timestamp: Long, systolic: Int, diastolic: Int, bodyPosition: Int, measurementLocation: Int) {
        insert(exportSet(HealthDataTypes.TYPE_BLOOD_PRESSURE, timestamp,
            GoogleFitControllerExportBloodPressureMeasurementClosure(systolic, diastolic, bodyPosition, measurementLocation)))
    }

    fun exportGlucoseMeasurement(timestamp: Long, glucose: Float, relationToMeal: Int, relationToSleep: Int, mealType: Int, specimenSource: Int) {
        insert(exportSet(HealthDataTypes.TYPE_BLOOD_GLUCOSE, timestamp,
            GoogleFitControllerExportGlucoseMeasurementClosure(glucose, relationToMeal, relationToSleep, mealType, specimenSource)))
    }

    // series: offsets are relative to timestamp
    fun exportTemperatureMeasurement(timestamp: Long, offsets: LongArray, temperatures: FloatArray, measurementLocation: Int) {
        insert(buildSetWithPoints(HealthDataTypes.TYPE_BODY_TEMPERATURE, HealthFields.FIELD_BODY_TEMPERATURE, timestamp, offsets, temperatures,
            GoogleFitControllerExportTemperatureMeasurementClosure(measurementLocation)))
    }

    fun exportHeartRateMeasurement(timestamp: Long, offsets: LongArray, heartRates: FloatArray) {
        insert(buildSetWithPoints(DataType.TYPE_HEART_RATE_BPM, Field.FIELD_BPM, timestamp, offsets, heartRates,
            GoogleFitControllerExportHeartRateMeasurementClosure))
    }

    fun exportOximetryMeasurement(timestamp: Long, offsets: LongArray, saturations: FloatArray) {
        insert(buildSetWithPoints(HealthDataTypes.TYPE_OXYGEN_SATURATION, HealthFields.FIELD_OXYGEN_SATURATION, timestamp, offsets, saturations,
            GoogleFitControllerExportOximetryMeasurementClosure))
    }

    // an SpO2 statistic over [startTime, endTime]: a summary if it varied, else the one value; the average pulse if there is one
    fun exportStatisticOximetryMeasurement(startTime: Long, endTime: Long, minSp: Float, maxSp: Float, averageSp: Float, averagePulse: Float) {
        val oxygen = if (minSp != maxSp)
            exportSet(HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY, startTime,
                GoogleFitControllerExportStatisticOximetryMeasurementClosure(startTime, endTime, minSp, maxSp, averageSp))
        else
            exportSet(HealthDataTypes.TYPE_OXYGEN_SATURATION, startTime,
                GoogleFitControllerExportStatisticOximetryMeasurementSaturationClosure(startTime, endTime, averageSp))
        if (averagePulse > 0)
            insert(oxygen, exportSet(DataType.TYPE_HEART_RATE_BPM, startTime,
                GoogleFitControllerExportStatisticOximetryMeasurementPulseClosure(startTime, endTime, averagePulse)))
        else
            insert(oxygen)
    }

    // steps and distances (metres) over the intervals between offsets, relative to timestamp
    fun exportActivity(timestamp: Long, offsets: LongArray, steps: IntArray, distances: IntArray) {
        insert(buildSetWithIntervalPoints(source(DataType.TYPE_STEP_COUNT_DELTA), timestamp, false, Field.FIELD_STEPS, offsets, steps),
            buildSetWithIntervalPoints(source(DataType.TYPE_DISTANCE_DELTA), timestamp, true, Field.FIELD_DISTANCE, offsets, distances))
    }

    fun exportExercise(startTime: Long, endTime: Long, activityType: String) {
        exportSession(activityType, startTime, endTime, GoogleFitControllerExportExerciseClosure)
    }

    fun exportSleep(startTime: Long, endTime: Long) {
        exportSession(FitnessActivities.SLEEP, startTime, endTime, GoogleFitControllerExportSleepClosure)
    }

    private fun source(type: DataType): DataSource =
        DataSource.Builder().setAppPackageName(activity).setDataType(type).setType(DataSource.TYPE_RAW).build()

    private fun exportSet(type: DataType, timestamp: Long, modifier: (DataPoint.Builder?) -> DataPoint.Builder?): DataSet {
        val source = source(type)
        val point = modifier(DataPoint.builder(source).setTimestamp(timestamp, TimeUnit.MILLISECONDS))!!.build()
        return DataSet.builder(source).add(point).build()
    }

    private fun buildSetWithPoints(type: DataType, field: Field, timestamp: Long, offsets: LongArray, values: FloatArray,
                                   modifier: (DataPoint.Builder?) -> DataPoint.Builder?): DataSet {
        val source = source(type)
        val set = DataSet.builder(source)
        for (i in offsets.indices)
            set.add(modifier(DataPoint.builder(source).setTimestamp(timestamp + offsets[i], TimeUnit.MILLISECONDS).setField(field, values[i]))!!.build())
        return set.build()
    }

    private fun buildSetWithIntervalPoints(source: DataSource, timestamp: Long, isFloat: Boolean, field: Field, offsets: LongArray, values: IntArray): DataSet {
        val builder = GoogleFitControllerBuildSetWithIntervalPointsBuilderClosure(source, timestamp, isFloat, field)
        val set = DataSet.builder(source)
        var from = 0L
        for (i in offsets.indices) {
            set.add(builder(from, offsets[i], values[i])!!)
            from = offsets[i]
        }
        return set.build()
    }

    private fun insert(vararg sets: DataSet) {
        withAccount({ error -> onExportFinished(mListenerPtr, false, error) }) { account ->
            val client = Fitness.getHistoryClient(activity, account)
            Tasks.whenAll(sets.map { client.insertData(it) })
                .addOnSuccessListener { onExportFinished(mListenerPtr, true, null) }
                .addOnFailureListener { e -> onExportFinished(mListenerPtr, false, e.message) }
        }
    }

    private fun exportSession(activityType: String, startTime: Long, endTime: Long, onExported: (Void?) -> Unit?) {
        withAccount({ error -> onExportFinished(mListenerPtr, false, error) }) { account ->
            val session = Session.Builder()
                .setActivity(activityType)
                .setStartTime(startTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS)
                .build()
            Fitness.getSessionsClient(activity, account).insertSession(SessionInsertRequest.Builder().setSession(session).build())
                .addOnSuccessListener { onExported(it) }
                .addOnFailureListener { e -> onExportFinished(mListenerPtr, false, e.message) }
        }
    }

    // runs the action with the Fit account once the user has granted the Fit permissions (asked for here, answered in onActivityResult)
    private fun withAccount(onDenied: (String) -> Unit, action: (GoogleSignInAccount) -> Unit) {
        val account = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
        if (GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            action(account)
            return
        }
        Logger.str("GoogleFitController:: requesting permissions")
        val first = synchronized(pending) {
            pending.add(Pair({ action(GoogleSignIn.getAccountForExtension(activity, fitnessOptions)) }, onDenied))
            pending.size == 1
        }
        if (first)
            GoogleSignIn.requestPermissions(activity, REQUEST_OAUTH, account, fitnessOptions)
    }

    companion object {
        private const val REQUEST_OAUTH = 0x6F17

        @Volatile
        @JvmStatic
        var mListenerPtr: Long = 0

        // what waits for the permission request: to run if granted, to fail if not
        private val pending = ArrayList<Pair<() -> Unit, (String) -> Unit>>()

        @JvmStatic
        fun create(activity: Activity): GoogleFitController {
            return GoogleFitController(activity)
        }

        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_OAUTH)
                return
            Logger.str("GoogleFitController::onActivityResult($resultCode)")
            val waiting = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
            for ((action, onDenied) in waiting) {
                if (resultCode == Activity.RESULT_OK)
                    action()
                else
                    onDenied("Google Fit permissions not granted")
            }
        }

        @JvmStatic
        external fun onExportFinished(listener: Long, success: Boolean, error: String?)

        @JvmStatic
        external fun onImportFinished(listener: Long, typeCode: Int, success: Boolean, error: String?)

        @JvmStatic
        external fun onImportData(listener: Long, model: String?, manufacturer: String?, id: String?, typeCode: Int, data: ByteArray)
    }
}
