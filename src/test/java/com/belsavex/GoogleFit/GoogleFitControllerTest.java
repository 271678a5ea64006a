package com.belsavex.GoogleFit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.belsavex.medmtm.diary.HealthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Core;

/** Google Fit: the core calls the controller's imports and exports; results reach it through the natives. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitControllerTest
{
    private static final long T = Instant.parse("2024-03-05T10:20:30Z").toEpochMilli();
    private static final String DENIED = "Google Fit permissions not granted";

    private final TimeZone mZone = TimeZone.getDefault();
    private HealthActivity mActivity;
    private GoogleFitController mFit;

    @Before
    public void setUp()
    {
        Core.reset();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        mActivity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        mFit = GoogleFitController.create(mActivity);
        mFit.setListener(42);
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void heartRateExportIsStoredAndImportBringsOtherAppsPointsOfTheNewestImport() throws Exception
    {
        mFit.exportHeartRateMeasurement(T, new long[] {0, 60000}, new float[] {70, 80});
        answerSignIn(Activity.RESULT_OK);
        assertEquals("onExportFinished(42, true, null)", Core.last("onExportFinished"));
        DataPoint last = stored(DataType.TYPE_HEART_RATE_BPM).get(1);
        assertEquals(T + 60000, last.getTimestamp(MILLISECONDS));
        assertEquals(80f, last.getValue(Field.FIELD_BPM).asFloat(), 0);

        insert(other(DataType.TYPE_HEART_RATE_BPM).setTimestamp(T + 30000, MILLISECONDS).setField(Field.FIELD_BPM, 65f).build());
        mFit.importHeartRateMeasurements(6, T, T + 120000);
        mFit.importHeartRateMeasurements(7, T, T + 120000);
        answerSignIn(Activity.RESULT_OK);
        await("onImportFinished", 1);
        // the app's own exports are left out; the older import (6) reports nothing
        assertEquals(List.of("onImportData(42, Band, Acme, com.other/uid1/" + (T + 30000) + "-" + (T + 30000) + ", 7, E80703050A150041)"),
            Core.calls("onImportData"));
        assertEquals(List.of("onImportFinished(42, 7, true, null)"), Core.calls("onImportFinished"));
    }

    @Test
    public void bloodPressureExportAndImport() throws Exception
    {
        mFit.exportBloodPressureMeasurement(T, 120, 80, 1, 0);
        answerSignIn(Activity.RESULT_OK);
        assertEquals("onExportFinished(42, true, null)", Core.last("onExportFinished"));
        DataPoint bp = stored(HealthDataTypes.TYPE_BLOOD_PRESSURE).get(0);
        assertEquals(80f, bp.getValue(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC).asFloat(), 0);
        assertEquals(1, bp.getValue(HealthFields.FIELD_BODY_POSITION).asInt());
        assertFalse(bp.getValue(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).isSet());

        insert(other(HealthDataTypes.TYPE_BLOOD_PRESSURE).setTimestamp(T, MILLISECONDS)
            .setField(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, 130f).setField(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC, 85f)
            .setField(HealthFields.FIELD_BODY_POSITION, 2).setField(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION, 5).build());
        mFit.importBloodPressureMeasurements(5, T, T + 1000);
        answerSignIn(Activity.RESULT_OK);
        await("onImportFinished", 1);
        assertEquals(List.of("onImportData(42, Band, Acme, com.other/uid1/" + T + "-" + T + ", 5, E80703050A141E82550200)"),
            Core.calls("onImportData"));
        assertEquals("onImportFinished(42, 5, true, null)", Core.last("onImportFinished"));
    }

    @Test
    public void oxygenSeriesAndStatisticsExportAndImport() throws Exception
    {
        mFit.exportOximetryMeasurement(T, new long[] {0}, new float[] {97});
        mFit.exportStatisticOximetryMeasurement(T, T + 60000, 94, 99, 96, 72);
        mFit.exportStatisticOximetryMeasurement(T + 60000, T + 120000, 95, 95, 95, 0);
        answerSignIn(Activity.RESULT_OK);
        assertEquals(3, Core.calls("onExportFinished").stream().filter("onExportFinished(42, true, null)"::equals).count());
        List<DataPoint> spo2 = stored(HealthDataTypes.TYPE_OXYGEN_SATURATION);
        assertEquals(95f, spo2.get(1).getValue(HealthFields.FIELD_OXYGEN_SATURATION).asFloat(), 0);
        assertEquals(T + 120000, spo2.get(1).getEndTime(MILLISECONDS));
        DataPoint summary = stored(HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY).get(0);
        assertEquals(94f, summary.getValue(HealthFields.FIELD_OXYGEN_SATURATION_MIN).asFloat(), 0);
        assertEquals(72f, stored(DataType.TYPE_HEART_RATE_BPM).get(0).getValue(Field.FIELD_BPM).asFloat(), 0);
        assertEquals(1, stored(DataType.TYPE_HEART_RATE_BPM).size());

        insert(other(HealthDataTypes.TYPE_OXYGEN_SATURATION).setTimestamp(T + 1000, MILLISECONDS)
            .setField(HealthFields.FIELD_OXYGEN_SATURATION, 93.6f).build());
        mFit.importOxygenMeasurements(9, T, T + 120000);
        answerSignIn(Activity.RESULT_OK);
        await("onImportFinished", 1);
        assertEquals(List.of("onImportData(42, Band, Acme, com.other/uid1/" + (T + 1000) + "-" + (T + 1000) + ", 9, E80703050A141F5D)"),
            Core.calls("onImportData"));
    }

    @Test
    public void weightFatGlucoseAndTemperatureExports()
    {
        mFit.exportWeightMeasurement(T, 80.5f);
        mFit.exportFatPercentMeasurement(T, 21.5f);
        mFit.exportGlucoseMeasurement(T, 5.4f, 2, 0, 3, 1);
        mFit.exportTemperatureMeasurement(T, new long[] {0}, new float[] {36.6f}, 7);
        answerSignIn(Activity.RESULT_OK);
        assertEquals(4, Core.calls("onExportFinished").stream().filter("onExportFinished(42, true, null)"::equals).count());
        assertEquals(80.5f, stored(DataType.TYPE_WEIGHT).get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0);
        assertEquals(21.5f, stored(DataType.TYPE_BODY_FAT_PERCENTAGE).get(0).getValue(Field.FIELD_PERCENTAGE).asFloat(), 0);
        DataPoint glucose = stored(HealthDataTypes.TYPE_BLOOD_GLUCOSE).get(0);
        assertEquals(5.4f, glucose.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).asFloat(), 0);
        assertEquals(2, glucose.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL).asInt());
        assertFalse(glucose.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP).isSet());
        assertEquals(3, glucose.getValue(Field.FIELD_MEAL_TYPE).asInt());
        DataPoint temperature = stored(HealthDataTypes.TYPE_BODY_TEMPERATURE).get(0);
        assertEquals(36.6f, temperature.getValue(HealthFields.FIELD_BODY_TEMPERATURE).asFloat(), 0);
        assertFalse(temperature.getValue(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION).isSet());
    }

    @Test
    public void activityExportAndImportWithTodaysTotals() throws Exception
    {
        long t0 = T - 30000;
        mFit.exportActivity(t0, new long[] {300000, 600000}, new int[] {100, 50}, new int[] {80, 40});
        answerSignIn(Activity.RESULT_OK);
        assertEquals("onExportFinished(42, true, null)", Core.last("onExportFinished"));
        DataPoint steps = stored(DataType.TYPE_STEP_COUNT_DELTA).get(1);
        assertEquals(50, steps.getValue(Field.FIELD_STEPS).asInt());
        assertEquals(t0 + 300000, steps.getStartTime(MILLISECONDS));
        assertEquals(40f, stored(DataType.TYPE_DISTANCE_DELTA).get(1).getValue(Field.FIELD_DISTANCE).asFloat(), 0);

        insert(other(DataType.TYPE_STEP_COUNT_DELTA).setTimeInterval(t0, t0 + 60000, MILLISECONDS).setField(Field.FIELD_STEPS, 200).build());
        insert(other(DataType.TYPE_DISTANCE_DELTA).setTimeInterval(t0, t0 + 60000, MILLISECONDS).setField(Field.FIELD_DISTANCE, 150f).build());
        mFit.importActivityMeasurements(t0, t0 + 3600000);
        mFit.importActivityMeasurements(t0, t0 + 3600000);
        answerSignIn(Activity.RESULT_OK);
        await("onImportFinished", 1);
        // the older import reports nothing; one record per 5-minute bucket and source (device model, source app, device serial): its end time, steps, metres
        assertEquals(List.of("onImportData(42, Band, com.other, uid1, 15, E80703050A1900C800000096000000)"), Core.calls("onImportData"));

        // a range up to now adds today's totals
        long now = System.currentTimeMillis();
        insert(other(DataType.TYPE_STEP_COUNT_DELTA).setTimestamp(now - 1, MILLISECONDS).setField(Field.FIELD_STEPS, 30).build());
        insert(other(DataType.TYPE_DISTANCE_DELTA).setTimestamp(now - 1, MILLISECONDS).setField(Field.FIELD_DISTANCE, 20f).build());
        mFit.importActivityMeasurements(now - 1, now + 3600000);
        answerSignIn(Activity.RESULT_OK);
        await("onImportFinished", 2);
        String today = Core.last("onImportData");
        assertTrue(today, today.startsWith("onImportData(42, null, null, null, 15, ") && today.endsWith("1E00000014000000)"));
        assertEquals("onImportFinished(42, 15, true, null)", Core.last("onImportFinished"));
    }

    @Test
    public void exerciseAndSleepSessionsExportAndImport() throws Exception
    {
        mFit.exportExercise(T, T + 1800000, "running");
        mFit.exportSleep(T + 36000000, T + 64800000);
        answerSignIn(Activity.RESULT_OK);
        assertEquals(2, Core.calls("onExportFinished").stream().filter("onExportFinished(42, true, null)"::equals).count());

        Context otherApp = new ContextWrapper(mActivity.getApplicationContext())
        {
            @Override
            public String getPackageName()
            {
                return "com.other";
            }
        };
        insertSession(otherApp, "biking", T + 3600000, T + 5400000);
        insertSession(otherApp, "sleep", T + 40000000, T + 43600000);
        mFit.importExerciseMeasurements(11, T, T + 86400000);
        mFit.importSleepMeasurements(12, T, T + 86400000);
        answerSignIn(Activity.RESULT_OK);
        await("onImportFinished", 2);
        // a session without points comes as one point over it: start, seconds, then the activity or the sleep stage
        String app = mActivity.getPackageName();
        assertEquals(new HashSet<>(Arrays.asList(
            "onImportData(42, null, null, " + app + "//" + (T + 3600000) + "-" + (T + 5400000) + ", 11, E80703050B141E0807000062696B696E67)",
            "onImportData(42, null, null, " + app + "//" + (T + 40000000) + "-" + (T + 43600000) + ", 12, E8070305151B0A100E000002)")),
            new HashSet<>(Core.calls("onImportData")));
        assertEquals(new HashSet<>(Arrays.asList("onImportFinished(42, 11, true, null)", "onImportFinished(42, 12, true, null)")),
            new HashSet<>(Core.calls("onImportFinished")));
    }

    @Test
    public void signInRefusedFailsTheWaitingJobsAndTheNextJobAsksAgain()
    {
        mFit.exportWeightMeasurement(T, 80f);
        mFit.importHeartRateMeasurements(7, T, T + 1000);
        answerSignIn(Activity.RESULT_CANCELED);
        assertEquals(List.of("onExportFinished(42, false, " + DENIED + ")"), Core.calls("onExportFinished"));
        assertEquals(List.of("onImportFinished(42, 7, false, " + DENIED + ")"), Core.calls("onImportFinished"));
        assertTrue(stored(DataType.TYPE_WEIGHT).isEmpty());

        mFit.exportWeightMeasurement(T, 80f);
        answerSignIn(Activity.RESULT_OK);
        assertEquals("onExportFinished(42, true, null)", Core.last("onExportFinished"));
    }

    // the user answers the Google sign-in (Fit permissions) screen that the controller started
    private void answerSignIn(int resultCode)
    {
        Intent signIn = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(signIn, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // imports end on a background thread
    private static void await(String name, int count) throws InterruptedException
    {
        Core.await(name, count);
        Thread.sleep(100);
    }

    // another app's points, from its device
    private static DataPoint.Builder other(DataType type)
    {
        return DataPoint.builder(new DataSource.Builder().setAppPackageName("com.other").setDataType(type)
            .setDevice(new Device("Acme", "Band", "uid1")).build());
    }

    private void insert(DataPoint point)
    {
        Fitness.getHistoryClient(mActivity, GoogleSignInAccount.createDefault())
            .insertData(DataSet.builder(point.getDataSource()).add(point).build());
    }

    private void insertSession(Context app, String activity, long start, long end)
    {
        Session session = new Session.Builder().setActivity(activity).setStartTime(start, MILLISECONDS).setEndTime(end, MILLISECONDS).build();
        Fitness.getSessionsClient(app, GoogleSignInAccount.createDefault()).insertSession(new SessionInsertRequest.Builder().setSession(session).build());
    }

    private List<DataPoint> stored(DataType type)
    {
        DataReadRequest request = new DataReadRequest.Builder().read(type).setTimeRange(0, T + 86400000, MILLISECONDS).build();
        return Fitness.getHistoryClient(mActivity, GoogleSignInAccount.createDefault()).readData(request).getResult()
            .getDataSets().get(0).getDataPoints();
    }
}
