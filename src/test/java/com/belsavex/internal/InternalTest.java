package com.belsavex.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import host.Core;

/** The phone as a device: step counter, camera pulse and the Samsung HRM through the sensor extension. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InternalTest.PlayServices.class)
public class InternalTest
{
    private final Application context = RuntimeEnvironment.getApplication();

    /** A phone with Play services version 242000000 (the host has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices
    {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion)
        {
            return minApkVersion <= 242000000 ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context)
        {
            return ConnectionResult.SUCCESS;
        }
    }

    /** A camera whose preview cannot be attached to a texture. */
    @Implements(Camera.class)
    public static class NoPreviewCamera extends ShadowCamera
    {
        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException
        {
            throw new IOException("no preview");
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera
    {
        @Implementation
        protected static Camera open(int cameraId)
        {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void setUp()
    {
        Core.reset();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BODY_SENSORS);
    }

    @Test
    public void stepCounterIsFoundAndItsHistorySinceTheStartReachesOnRead() throws Exception
    {
        assertTrue(InternalDiscovery.create(context).start(9, false));
        assertEquals("InternalDiscovery.onDeviceFound(9, Internal Step Counter, FF:FF:FF:FF:FF:FF, 0)",
                Core.last("InternalDiscovery.onDeviceFound"));
        await("InternalDiscovery.onDiscoveryFinished");

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(stepCounter);
        InternalTransport transport = transport();
        transport.pair("FF:FF:FF:FF:FF:FF", Robolectric.buildActivity(Activity.class).create().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("InternalTransport.onPairResult(9, true)", Core.last("InternalTransport.onPairResult"));
        transport.connect("FF:FF:FF:FF:FF:FF");
        await("InternalTransport.onConnected");

        // the phone counts 10 steps, then, after the start time, 15 more (a point that began before it) and 25
        steps(sensorManager, stepCounter, 100, 110);
        Calendar start = Calendar.getInstance();
        Thread.sleep(20);
        steps(sensorManager, stepCounter, 125, 150);
        transport.write(new byte[] {(byte) start.get(Calendar.DAY_OF_MONTH), (byte) (start.get(Calendar.MONTH) + 1),
                (byte) (start.get(Calendar.YEAR) - 2000), (byte) start.get(Calendar.HOUR_OF_DAY), (byte) start.get(Calendar.MINUTE),
                (byte) start.get(Calendar.SECOND), (byte) (start.get(Calendar.MILLISECOND) >> 8), (byte) start.get(Calendar.MILLISECOND)});
        shadowOf(Looper.getMainLooper()).idle();
        await("InternalTransport.onDisconnected");
        assertEquals(1, Core.calls("InternalTransport.onRead").size());
        byte[] record = hexBytes(Core.last("InternalTransport.onRead").split(", ")[1]);
        assertEquals(20, record.length);
        assertTrue(time(record, 0) >= start.getTimeInMillis() && time(record, 8) > time(record, 0));
        assertEquals(25, ByteBuffer.wrap(record, 16, 4).getInt());
    }

    @Test
    public void googleFitHistorySinceTheStartReachesOnRead() throws Exception
    {
        InternalDiscovery.create(context).start(9, true);
        assertEquals("InternalDiscovery.onDeviceFound(9, GoogleFit Step Counter, GoogleFit Step Counter, 0)",
                Core.last("InternalDiscovery.onDeviceFound"));
        // Fit's estimated steps: 7 before the start, 40 after
        DataSource steps = new DataSource.Builder().setAppPackageName("com.google.android.gms").setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED).setStreamName("estimated_steps").build();
        byte[] since = {1, 1, 24, 0, 0, 0, 0, 0}; // 1 Jan 2024 0:00
        long t = time(since, 0);
        Fitness.getHistoryClient(context, null).insertData(DataSet.builder(steps)
                .add(DataPoint.builder(steps).setTimeInterval(t - 9000, t - 5000, MILLISECONDS).setField(Field.FIELD_STEPS, 7).build())
                .add(DataPoint.builder(steps).setTimeInterval(t + 5000, t + 9000, MILLISECONDS).setField(Field.FIELD_STEPS, 40).build()).build());
        InternalTransport transport = transport();
        transport.connect("GoogleFit Step Counter");
        await("InternalTransport.onConnected");
        transport.write(since);
        shadowOf(Looper.getMainLooper()).idle();
        await("InternalTransport.onDisconnected");
        assertEquals(1, Core.calls("InternalTransport.onRead").size());
        // 1 Jan 2024 0:00:05.000 to 0:00:09.000, 40 steps
        assertEquals("InternalTransport.onRead(9, 0101180000050000010118000009000000000028, 20)", Core.last("InternalTransport.onRead"));
    }

    @Test
    public void cameraFrameReachesOnReadAsColourAverages() throws Exception
    {
        InternalTransport transport = transport();
        transport.connect("FF:FF:FF:FF:FF:FD");
        await("InternalTransport.onConnected");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(transport, "pulseCamera"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // a uniform frame Y=128, U=64, V=200 decodes to RGB (245, 96, 1)
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 128);
        for (int i = size.width * size.height; i < frame.length; i += 2)
        {
            frame[i] = (byte) 200;
            frame[i + 1] = (byte) 64;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals("InternalTransport.onRead(9, 0175D72000927C00000186A0, 12)", Core.last("InternalTransport.onRead"));
        transport.disconnect();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = NoPreviewCamera.class)
    public void cameraWithoutPreviewReportsDisconnected() throws Exception
    {
        transport().connect("FF:FF:FF:FF:FF:FD");
        await("InternalTransport.onDisconnected");
        assertEquals(Collections.emptyList(), Core.calls("InternalTransport.onConnected"));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraInUseReportsDisconnected() throws Exception
    {
        transport().connect("FF:FF:FF:FF:FF:FD");
        await("InternalTransport.onDisconnected");
        assertEquals(Collections.emptyList(), Core.calls("InternalTransport.onConnected"));
    }

    @Test
    public void samsungHrmEventReachesOnRead()
    {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor hrm = ShadowSensor.newInstance(65571);
        shadowOf(sensorManager).addSensor(hrm);
        transport().connect("Samsung HRM sensor");
        assertEquals("InternalTransport.onDisconnected(9)", Core.last("InternalTransport.onDisconnected"));

        ShadowBuild.setManufacturer("samsung");
        InternalTransport transport = transport();
        transport.connect("Samsung HRM sensor");
        assertEquals("InternalTransport.onConnected(9)", Core.last("InternalTransport.onConnected"));
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(hrm).setValues(new float[] {72.5f}).setTimestamp(1).build());
        assertEquals("InternalTransport.onRead(9, 00001C52, 4)", Core.last("InternalTransport.onRead"));
        transport.disconnect();
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(hrm).setValues(new float[] {80f}).setTimestamp(2).build());
        assertEquals(1, Core.calls("InternalTransport.onRead").size());
    }

    private InternalTransport transport()
    {
        InternalTransport transport = InternalTransport.create(context);
        transport.setListener(9);
        return transport;
    }

    private static void steps(SensorManager sensorManager, Sensor stepCounter, float... counts) throws InterruptedException
    {
        for (float count : counts)
        {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {count}).setTimestamp(1).build());
            Thread.sleep(20);
        }
    }

    // a time in the records' layout: day, month 1-12, year-2000, hour, minute, second, milliseconds (2 bytes)
    private static long time(byte[] record, int at)
    {
        Calendar time = Calendar.getInstance();
        time.set(2000 + record[at + 2], record[at + 1] - 1, record[at], record[at + 3], record[at + 4], record[at + 5]);
        time.set(Calendar.MILLISECOND, ((record[at + 6] & 0xFF) << 8) + (record[at + 7] & 0xFF));
        return time.getTimeInMillis();
    }

    private static byte[] hexBytes(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void await(String name) throws InterruptedException
    {
        Core.await(name, 1);
        assertEquals(name + "(9)", Core.last(name));
    }
}
