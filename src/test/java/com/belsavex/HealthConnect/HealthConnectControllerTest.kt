package com.belsavex.HealthConnect

import android.content.Context
import android.content.Intent
import android.health.connect.HealthConnectException
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.*
import com.belsavex.medmtm.diary.HealthActivity
import host.Core
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Instant
import java.time.ZoneOffset
import kotlin.reflect.KClass

/** The core drives HealthConnectController; connect-testing's fake client stands in for Health Connect. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HealthConnectControllerTest.ShadowHealthConnectClientCompanion::class],
    instrumentedPackages = ["androidx.health.connect.client"])
class HealthConnectControllerTest {

    /** Hands the fake to the code where it gets its client: HealthConnectClient.getOrCreate; without one, the device's own. */
    @Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
    class ShadowHealthConnectClientCompanion {
        @RealObject
        lateinit var real: Any

        @Implementation
        fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client
            ?: Shadow.directlyOn(real, "androidx.health.connect.client.HealthConnectClient\$Companion", "getOrCreate",
                ClassParameter.from(Context::class.java, context), ClassParameter.from(String::class.java, providerPackageName))

        companion object {
            var client: HealthConnectClient? = null
        }
    }

    private val permissions = FakePermissionController(grantAll = false)
    private val fake = FakeHealthConnectClient(permissionController = permissions)
    private lateinit var controller: HealthConnectController
    private val z = ZoneOffset.UTC
    private val t = Instant.parse("2024-05-01T08:00:00Z")
    private val header = "E80705010800000000" // t: 2024 (word), 5, 1, 8:00:00, offset 0 min (word)
    private val md = Metadata.manualEntry(device = Device(type = Device.TYPE_SCALE, manufacturer = "Acme", model = "S1"))
    private val weightRead = listOf("WEIGHT", "BODY_FAT", "BASAL_METABOLIC_RATE", "LEAN_BODY_MASS", "BODY_WATER_MASS")
        .map { "android.permission.health.READ_$it" }.toSet()
    private val rateLimit = IllegalStateException(HealthConnectException(HealthConnectException.ERROR_RATE_LIMIT_EXCEEDED, "rate limit")) // as connect-client wraps it

    @Before
    fun setUp() {
        Core.reset()
        ShadowHealthConnectClientCompanion.client = fake
        controller = HealthConnectController.create(RuntimeEnvironment.getApplication())
        controller.setListener(7)
    }

    // Waits for the callbacks that the controller's coroutines send to the core
    private fun await(name: String, count: Int = 1): List<String> = Core.await(name, count)

    private fun insert(vararg records: Record) = runBlocking { fake.insertRecords(records.toList()) }

    private fun <T : Record> read(type: KClass<T>) = runBlocking { fake.readRecords(ReadRecordsRequest(type, TimeRangeFilter.after(Instant.EPOCH))).records }

    @Test
    fun registersContractAndRequestsPermission() {
        val activity = Robolectric.buildActivity(HealthActivity::class.java).setup().get()
        assertNotNull(Core.last("registerHealthConnectContracts"))

        controller.requestPermission(1209, false)
        val request = shadowOf(activity).lastRequestedPermission // runtime permissions on Android 14+
        assertEquals(weightRead, request.requestedPermissions.toSet())
        permissions.grantPermissions(weightRead)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(5))
        assertEquals(listOf("onRequestPermissionResult(7, true)"), await("onRequestPermissionResult"))
    }

    @Test
    fun hasPermissionReportsGrantsAndRateLimit() {
        permissions.grantPermissions(weightRead)
        controller.hasPermission(1209, false)
        controller.hasPermission(1209, true)
        assertEquals(setOf("onHasPermissionResult(7, 1209, false, true)", "onHasPermissionResult(7, 1209, true, false)"),
            await("onHasPermissionResult", 2).toSet())

        ShadowHealthConnectClientCompanion.client = FakeHealthConnectClient(permissionController = object : PermissionController {
            override suspend fun getGrantedPermissions(): Set<String> = throw rateLimit
            override suspend fun revokeAllPermissions() {}
        })
        controller.hasPermission(1209, false)
        assertEquals(listOf("onPermissionsQuotaExceeded()"), await("onPermissionsQuotaExceeded"))
        assertEquals("onHasPermissionResult(7, 1209, false, false)", await("onHasPermissionResult", 3)[2])
    }

    @Test
    fun importsActivityTotalsAndFiveMinutePoints() {
        val day = t.atOffset(z).toLocalDate().atStartOfDay()
        fun result(steps: Long, meters: Double, kcal: Double, floors: Double) = AggregationResult(metrics = mapOf<AggregateMetric<Any>, Any>(
            StepsRecord.COUNT_TOTAL to steps, DistanceRecord.DISTANCE_TOTAL to Length.meters(meters),
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to Energy.kilocalories(kcal), FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL to floors))
        fun point(minute: Long, steps: Long, meters: Double, kcal: Double, floors: Double) = AggregationResultGroupedByDuration(
            result(steps, meters, kcal, floors), day.plusMinutes(minute).toInstant(z), day.plusMinutes(minute + 5).toInstant(z), z)
        fake.overrides.aggregateGroupByPeriod = MutableStub(listOf(AggregationResultGroupedByPeriod(result(500, 400.0, 20.0, 1.0), day, day.plusDays(1))))
        fake.overrides.aggregateGroupByDuration = MutableStub(listOf(point(0, 300, 250.0, 12.0, 1.0), point(5, 200, 150.0, 8.0, 0.0)))

        val start = day.toInstant(z).toEpochMilli()
        controller.importActivityMeasurements(start, start + 600_000, true)
        assertEquals("onImportFinished(7, 15, true, null)", await("onImportFinished")[0])
        assertEquals(listOf("onImportData(7, null, null, null, 1111, F4010000" + "90010000" + "204E0000)", // steps, m, cal
            "onImportData(7, null, null, null, 15, E80705010005000000" + "2C010000" + "FA000000" + "E02E0000" + "01000000)", // + floors
            "onImportData(7, null, null, null, 15, E8070501000A000000" + "C8000000" + "96000000" + "401F0000" + "00000000)"),
            Core.calls("onImportData"))

        fake.overrides.aggregateGroupByPeriod = MutableStub(rateLimit)
        controller.importActivityMeasurements(start, start + 600_000, true)
        assertEquals(listOf("onImportQuotaExceeded(7, 15)"), await("onImportQuotaExceeded"))
    }

    @Test
    fun importsWeightWithItsCompanionRecords() {
        insert(WeightRecord(time = t, zoneOffset = z, weight = Mass.kilograms(80.5), metadata = md),
            BodyFatRecord(time = t, zoneOffset = z, percentage = Percentage(20.0), metadata = md),
            BasalMetabolicRateRecord(time = t, zoneOffset = z, basalMetabolicRate = Power.kilocaloriesPerDay(1500.0), metadata = md),
            LeanBodyMassRecord(time = t, zoneOffset = z, mass = Mass.kilograms(60.0), metadata = md),
            BodyWaterMassRecord(time = t, zoneOffset = z, mass = Mass.kilograms(45.0), metadata = md))
        val id = read(WeightRecord::class)[0].metadata.id

        controller.importWeightMeasurements(t.toEpochMilli() - 60_000, t.toEpochMilli() + 60_000, 40, true)
        assertEquals("onImportFinished(7, 40, true, null)", await("onImportFinished")[0])
        // weight x 100, body fat % x 100, BMR kcal/day, lean mass, body water
        assertEquals(listOf("onImportData(7, S1, Acme, $id, 40, $header" + "721F" + "D007" + "DC05" + "3C00" + "2D00)"), Core.calls("onImportData"))
    }

    @Test
    fun importsEachRecordType() {
        val end = t.plusSeconds(7 * 3600)
        insert(HeartRateVariabilityRmssdRecord(time = t, zoneOffset = z, heartRateVariabilityMillis = 45.0, metadata = md),
            RespiratoryRateRecord(time = t, zoneOffset = z, rate = 16.0, metadata = md),
            BloodPressureRecord(time = t, zoneOffset = z, metadata = md, systolic = Pressure.millimetersOfMercury(120.0),
                diastolic = Pressure.millimetersOfMercury(80.0), bodyPosition = BloodPressureRecord.BODY_POSITION_SITTING_DOWN,
                measurementLocation = BloodPressureRecord.MEASUREMENT_LOCATION_LEFT_UPPER_ARM),
            BloodGlucoseRecord(time = t, zoneOffset = z, metadata = md, level = BloodGlucose.millimolesPerLiter(5.5),
                relationToMeal = BloodGlucoseRecord.RELATION_TO_MEAL_BEFORE_MEAL),
            HeartRateRecord(t, z, t.plusSeconds(60), z, listOf(HeartRateRecord.Sample(t, 60), HeartRateRecord.Sample(t.plusSeconds(30), 80)), md),
            OxygenSaturationRecord(time = t, zoneOffset = z, percentage = Percentage(97.0), metadata = md),
            SleepSessionRecord(startTime = t, startZoneOffset = z, endTime = end, endZoneOffset = z, metadata = md),
            BodyTemperatureRecord(time = t, zoneOffset = z, metadata = md, temperature = Temperature.celsius(36.6)),
            HydrationRecord(t.minusSeconds(60), z, t, z, Volume.milliliters(250.0), md))
        var imports = 0
        fun import(entry: (Long, Long, Int) -> Unit): String { // one at a time: a new import drops the older one's callbacks
            entry(t.toEpochMilli() - 120_000, end.toEpochMilli() + 60_000, ++imports)
            assertEquals("onImportFinished(7, $imports, true, null)", await("onImportFinished", imports).last())
            return Core.calls("onImportData").last().substringAfterLast(", $header").removeSuffix(")")
        }
        assertEquals(listOf("2D", "10", "78500203", "260203", "46", "61", "E80705010F00000000", "4C0E00", "FA00"), listOf(
            import(controller::doImportHRVMeasurements), // ms
            import(controller::importRespirationRateMeasurements), // per minute
            import(controller::importBloodPressureMeasurements), // mmHg systolic, diastolic, position, location
            import(controller::importGlucoseMeasurements), // mmol/L x 100, relation to meal
            import(controller::importHeartRateMeasurements), // mean bpm
            import(controller::importOxygenMeasurements), // %
            import(controller::importSleepMeasurements), // end time
            import(controller::importTemperatureMeasurements), // Celsius x 100, location
            import(controller::importWaterIntakeMeasurements))) // ml
    }

    @Test
    fun importsExerciseWithTheRecordsThatEndWithinIt() {
        val end = t.plusSeconds(1800)
        insert(ExerciseSessionRecord(t, z, end, z, md, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            StepsRecord(t, z, t.plusSeconds(900), z, 1000, md), StepsRecord(t.plusSeconds(900), z, end, z, 1200, md),
            StepsRecord(t.plusSeconds(1200), z, end.plusSeconds(600), z, 500, md),
            DistanceRecord(t, z, end, z, Length.meters(3000.0), md), ActiveCaloriesBurnedRecord(t, z, end, z, Energy.kilocalories(200.0), md))

        controller.importExerciseMeasurements(t.toEpochMilli(), end.toEpochMilli() + 60_000, 50)
        assertEquals("onImportFinished(7, 50, true, null)", await("onImportFinished")[0])
        // end time, type (word); steps, m, active cal, total cal (dwords); cycling and step cadence (words)
        assertTrue(Core.calls("onImportData").single().endsWith(", 50, $header" + "E8070501081E000000" + "3800" +
            "98080000" + "B80B0000" + "400D0300" + "00000000" + "0000" + "0000)"))
    }

    @Test
    fun deletesTheTypesRecordsWithinTheRange() {
        insert(WeightRecord(time = t, zoneOffset = z, weight = Mass.kilograms(80.0), metadata = md),
            WeightRecord(time = t.plusSeconds(7200), zoneOffset = z, weight = Mass.kilograms(81.0), metadata = md),
            BodyFatRecord(time = t, zoneOffset = z, percentage = Percentage(20.0), metadata = md))

        controller.deleteMeasurement(1209, t.toEpochMilli(), t.toEpochMilli() + 3_600_000, "g1")
        assertEquals(listOf("onDeleteResult(7, g1, true)"), await("onDeleteResult")) // one for all the record types
        assertEquals(listOf(t.plusSeconds(7200)), read(WeightRecord::class).map { it.time })
        assertEquals(0, read(BodyFatRecord::class).size)

        ShadowHealthConnectClientCompanion.client = null // the device as it is: no Health Connect
        controller.deleteMeasurement(1209, t.toEpochMilli(), t.toEpochMilli() + 3_600_000, "g2")
        assertEquals("onDeleteResult(7, g2, false)", Core.last("onDeleteResult"))
    }

    @Test
    fun exportsStepsAndDistanceInTheGivenUnit() {
        controller.exportActivity(t.toEpochMilli(), longArrayOf(60_000, 120_000), intArrayOf(100, 0), floatArrayOf(0.5f, 0.25f), 1)
        assertEquals(listOf("onExportFinished(7, true, null)"), await("onExportFinished"))
        assertEquals(listOf(Triple(t, t.plusSeconds(60), 100L)), read(StepsRecord::class).map { Triple(it.startTime, it.endTime, it.count) })
        assertEquals(listOf(Triple(t, t.plusSeconds(60), 805L), Triple(t.plusSeconds(60), t.plusSeconds(120), 402L)), // miles
            read(DistanceRecord::class).map { Triple(it.startTime, it.endTime, Math.round(it.distance.inMeters)) })
    }

    @Test
    fun privacyPolicyOpensTheCoresUrl() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java,
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")).create().get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/privacy", started.dataString)
        assertTrue(activity.isFinishing)
    }
}
