package com.belsavex.SHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.util.Base64;

import com.samsung.android.sdk.healthdata.HealthPermissionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.Core;

/** The core drives SHealthController; the Samsung Health replacement (stubs/lib) keeps what is exported. */
@RunWith(RobolectricTestRunner.class)
public class SHealthControllerTest
{
    private static final long T = 1700000000000L;
    private Activity mActivity;
    private SHealthController mController;

    @Before
    public void setUp()
    {
        Core.reset();
        mActivity = Robolectric.buildActivity(Activity.class).create().get();
        mController = SHealthController.create(mActivity);
        mController.setListener(42);
    }

    @Test
    public void connectNeedsSamsungHealthInstalled()
    {
        mController.connect(true);
        idle();
        assertEquals("onConnectResult(42, false, 1)", Core.last("onConnectResult"));
        assertEquals("market://details?id=com.sec.android.app.shealth", shadowOf(mActivity).getNextStartedActivity().getDataString());

        connect();
        assertEquals(Arrays.asList("onServiceConnected(42)"), Core.calls("onServiceConnected"));
        assertEquals("onConnectResult(42, true, 0)", Core.last("onConnectResult"));
    }

    @Test
    public void permissionFollowsTheUsersAnswer()
    {
        connect();
        assertFalse(mController.hasPermission(1209));
        mController.requestPermission(1209);
        idle();
        assertEquals("onRequestPermissionResult(42, true)", Core.last("onRequestPermissionResult"));
        assertTrue(mController.hasPermission(1209));

        HealthPermissionManager.userAllows = false;
        try
        {
            mController.requestPermission(1210);
            idle();
            assertEquals("onRequestPermissionResult(42, false)", Core.last("onRequestPermissionResult"));
            assertFalse(mController.hasPermission(1210));
        }
        finally
        {
            HealthPermissionManager.userAllows = true;
        }
    }

    @Test
    public void eachExportIsStored() throws Exception
    {
        connect();
        SHealthController.Device scale = mController.new Device("Acme", "S1", "AA:BB");
        SHealthController.Device phone = mController.new Device("", "", "");
        mController.exportActivity(phone, 7200000, T, new long[]{60000, 120000}, new float[]{10, 20}, 0.5f, 0.25f);
        mController.exportActivity(phone, 0, T, new long[0], new float[0], 0.5f, 0.25f); // nothing to export still finishes
        mController.exportSleepMeasurement(phone, 0, T, T + 3600000);
        mController.exportTemperatureMeasurement(scale, 0, T, 36.5f);
        mController.exportGlucoseMeasurement(scale, 0, T, 5.5f, 101);
        mController.exportBloodPressureMeasurement(scale, 0, T, 120, 80, 93, 70);
        mController.exportHeartRateMeasurement(scale, 0, T, new long[]{0, 1000}, new float[]{70, 80}, 80, 70);
        mController.exportOxygenMeasurement(scale, 0, T, 97, 65);
        mController.exportWeightMeasurement(scale, 0, T, 80, 180, 22, 30);
        mController.exportSpirometryMeasurement(scale, 0, T, 3.5f, 4.25f);
        idle();

        assertEquals(Collections.nCopies(12, "onExportFinished(42, true, null)"), Core.calls("onExportFinished"));
        assertEquals(Arrays.asList("1700000000000 1700000060000 7200000 10 5 2.5", "1700000060000 1700000120000 7200000 20 10 5"),
                stored("step_count", "start_time", "end_time", "time_offset", "count", "distance", "calorie"));
        assertEquals(Arrays.asList("1700000000000 1700003600000"), stored("sleep", "start_time", "end_time"));
        assertEquals(Arrays.asList("36.5"), stored("body_temperature", "temperature"));
        assertEquals(Arrays.asList("5.5 -1 80011"), stored("blood_glucose", "glucose", "measurement_type", "meal_type"));
        assertEquals(Arrays.asList("120 80 93 70"), stored("blood_pressure", "systolic", "diastolic", "mean", "pulse"));
        assertEquals(Arrays.asList("80 70 80"), stored("heart_rate", "heart_rate", "min", "max"));
        assertEquals("[{\"start_time\":1700000000000,\"heart_rate\":70},{\"start_time\":1700000001000,\"heart_rate\":80}]",
                new String(Base64.decode(stored("heart_rate", "binning_data").get(0), Base64.DEFAULT)));
        assertEquals(Arrays.asList("97 65"), stored("oxygen_saturation", "spo2", "heart_rate"));
        assertEquals(Arrays.asList("80 180 22 30"), stored("weight", "weight", "height", "body_fat", "muscle_mass"));
        assertEquals(Arrays.asList("3.5"), stored("fev1", "fev1"));
        assertEquals(Arrays.asList("4.25"), stored("fvc", "fvc"));
    }

    @Test
    public void deleteRemovesTheDevicesMeasurementAtThatTime() throws Exception
    {
        connect();
        SHealthController.Device scale = mController.new Device("Acme", "S1", "AA:BB");
        SHealthController.Device other = mController.new Device("Acme", "S2", "CC:DD");
        mController.exportWeightMeasurement(scale, 0, T, 80, 0, 0, 0);
        mController.exportWeightMeasurement(scale, 0, T + 1, 81, 0, 0, 0);
        mController.exportWeightMeasurement(other, 0, T, 82, 0, 0, 0);
        mController.deleteMeasurement(1209, T, scale);
        idle();
        assertEquals(Arrays.asList("81", "82"), stored("weight", "weight"));
    }

    private void connect()
    {
        PackageInfo samsungHealth = new PackageInfo();
        samsungHealth.packageName = "com.sec.android.app.shealth";
        samsungHealth.applicationInfo = new ApplicationInfo();
        samsungHealth.applicationInfo.packageName = samsungHealth.packageName;
        shadowOf(mActivity.getPackageManager()).installPackage(samsungHealth);
        mController.connect(false);
        idle();
    }

    private void idle()
    {
        HandlerThread thread = ReflectionHelpers.getStaticField(SHealthController.class, "mHandlerThread");
        shadowOf(thread.getLooper()).idle();
    }

    /** The given values of each record of a data type that the replacement holds, sorted. */
    private List<String> stored(String type, String... keys) throws Exception
    {
        List<String> records = new ArrayList<>();
        for (Object json : mActivity.getSharedPreferences("shealth-com.samsung.health." + type, Context.MODE_PRIVATE).getAll().values())
        {
            List<String> values = new ArrayList<>();
            for (String key : keys)
            {
                values.add(new JSONObject((String) json).getString(key));
            }
            records.add(String.join(" ", values));
        }
        Collections.sort(records);
        return records;
    }
}
