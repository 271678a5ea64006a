package com.samsung.android.sdk.sensorextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.samsung.location.SCurrentLocListener;
import com.samsung.location.SLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** A Samsung phone's extension sensors (HRM LEDs, UV) and the UV measurement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorExtensionTest.PhoneSensorManager.class)
public class SensorExtensionTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = app.getSystemService(SensorManager.class);

    /** As Android: a listener for a sensor the phone lacks is not registered (Robolectric's takes it). */
    @Implements(SensorManager.class)
    public static class PhoneSensorManager extends ShadowSensorManager
    {
        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate)
        {
            return sensor != null && super.registerListener(listener, sensor, rate);
        }
    }

    @Before
    public void setUp()
    {
        ShadowBuild.setManufacturer("samsung");
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
    }

    @Test
    public void hrmSensorIsRefusedToACallerWithoutBodySensors() throws Exception
    {
        sensor(Ssensor.RAW_TYPE_HRM_LED_IR);
        SsensorExtension extension = new SsensorExtension();
        extension.initialize(app);
        SsensorManager manager = new SsensorManager(app, extension);
        assertEquals(Ssensor.TYPE_HRM_LED_IR, manager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR).getType());

        shadowOf(app).denyPermissions(Manifest.permission.BODY_SENSORS);
        assertThrows(SecurityException.class, () -> manager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR));
    }

    @Test
    public void uvPhoneInitializesWithoutTheUvLibraries() throws Exception
    {
        ReflectionHelpers.setField(sensor(Ssensor.RAW_TYPE_ULTRA_VIOLET), "mVendor", "Maxim");
        SsensorExtension extension = new SsensorExtension();
        extension.initialize(app);
        assertFalse(extension.getJNIloaded());
        assertEquals(1, new SsensorManager(app, extension).getSensorList(Ssensor.TYPE_ULTRA_VIOLET).size());
    }

    @Test
    public void eulerAnglesSurviveQuaternionAndMatrix()
    {
        RotationMath math = new RotationMath();
        float[] quaternion = new float[4];
        float[][] matrix = new float[3][3];
        float[] euler = new float[3];
        math.eulerToQuaternion(quaternion, new float[] {30f, 40f, 50f});
        math.quaternionToRotationMatrix(matrix, quaternion);
        math.rotationMatrixToEuler(euler, matrix);
        assertArrayEquals(new float[] {30f, 40f, 50f}, euler, 0.001f);
    }

    @Test
    public void tiltTakesRotationVectorWithHeadingAccuracy()
    {
        // x, y, z, w and the heading accuracy that rotation-vector sensors add
        float[] rotationVector = {0f, 0f, 0f, 1f, 0.5f};
        assertEquals(10f, new TiltTracker().updateTiltDifference(rotationVector, new float[] {0f, -80f}), 0.001f);
    }

    @Test
    public void uvTimeoutIsReportedOnce()
    {
        Sensor uv = sensor(Ssensor.RAW_TYPE_ULTRA_VIOLET);
        sensor(Sensor.TYPE_PRESSURE);
        MaximUVSensor uvSensor = uvSensor(1);
        List<Float> results = new ArrayList<>();
        assertTrue(uvSensor.register(result -> results.add(result.maxUvIndex), 5000, 10000));

        // no location: the samples at 11 s and 12 s are past the 10 s limit
        for (long second : new long[] {1, 12, 13})
        {
            uvSensor.uvListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(uv)
                    .setValues(new float[] {5f, 2080f}).setTimestamp(second * 1_000_000_000L).build());
        }
        assertEquals(List.of(-1f), results);
    }

    @Test
    public void failedUvRegisterLeavesNoSensorListener()
    {
        sensor(Ssensor.RAW_TYPE_ULTRA_VIOLET);
        sensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        assertFalse(uvSensor(1).register(result -> { }, 5000, 10000));

        sensor(Sensor.TYPE_PRESSURE);
        assertFalse(uvSensor(-1).register(result -> { }, 5000, 10000));
        assertEquals(Collections.emptyList(), shadowOf(sensorManager).getListeners());
    }

    private Sensor sensor(int type)
    {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    /** A UV sensor on a phone whose Samsung location service answers a request with requestId. */
    private MaximUVSensor uvSensor(int requestId)
    {
        SLocationManager location = new SLocationManager()
        {
            @Override
            public int requestCurrentLocation(SCurrentLocListener listener)
            {
                return requestId;
            }

            @Override
            public void removeCurrentLocation(int requestId, SCurrentLocListener listener)
            {
            }

            @Override
            public boolean checkPassiveLocation()
            {
                return false;
            }
        };
        Context phone = new ContextWrapper(app)
        {
            @Override
            public Object getSystemService(String name)
            {
                return "sec_location".equals(name) ? location : super.getSystemService(name);
            }
        };
        return new MaximUVSensor(phone, Ssensor.RAW_TYPE_ULTRA_VIOLET);
    }
}
