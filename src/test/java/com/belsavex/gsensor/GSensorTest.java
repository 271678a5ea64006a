package com.belsavex.gsensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import host.Core;

/** The core starts and stops the G-sensor; accelerometer events reach it in milli-g and ms. */
@RunWith(RobolectricTestRunner.class)
public class GSensorTest
{
    @Test
    public void accelerometerEventReachesCoreInMilliG()
    {
        Core.reset();
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        GSensor.Start(RuntimeEnvironment.getApplication());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, -4.903325f, 9.80665f}).setTimestamp(5_000_000_000L).build());
        GSensor.Stop();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {1f, 1f, 1f}).setTimestamp(6_000_000_000L).build());

        assertEquals(List.of("onGSensorData(0, -500, 1000, 5000)"), Core.calls("onGSensorData"));
    }
}
