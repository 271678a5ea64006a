/*
 * Forwards accelerometer readings to native code. Start creates one shared instance and registers
 * it with the sensor service, and Stop unregisters it and drops it. Each event is scaled to
 * integer thousandths of G and passed to onGSensorData with a millisecond timestamp. Repeated
 * Start calls do nothing until Stop runs.
 */
package com.belsavex.gsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Wrapper to report G sensor data to native code.
 */
public class GSensor implements SensorEventListener
{
	private SensorManager m_sensorManager = null;
	private Sensor m_accelerometer = null;
	/**
	 * Holds the instance created by Start; null means not started.
	 */
	private static GSensor g_instance = null;

	public GSensor(Context context)
	{
		// If the sensor service is missing, the manager stays null, and Resume and Suspend then do
		// nothing.
		m_sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		if (m_sensorManager != null)
			m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	static void Start(Context context)
	{
		if (g_instance != null)
			return;
		g_instance = new GSensor(context);
		g_instance.Resume();
	}

	static void Stop()
	{
		if (g_instance == null)
			return;
		g_instance.Suspend();
		g_instance = null;
	}

	public void Resume()
	{
		if (m_sensorManager != null)
			m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void Suspend()
	{
		if (m_sensorManager != null)
			m_sensorManager.unregisterListener(this);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void onSensorChanged(SensorEvent event)
	{
		// x, y and z are all required, so shorter value arrays are dropped.
		if (event.values.length < 3)
			return;
		final long NANOSEC_TO_MILLISEC = 1000000L;
		final float GS_SENSITIVE = 101.97162f;  // m/s^2 to thousandths of G
		// Example: standard gravity, 9.80665 m/s^2, times the factor gives about 1000, and the
		// cast truncates toward zero; the nanosecond timestamp is divided down to milliseconds.
		onGSensorData((int)(event.values[0]*GS_SENSITIVE), (int)(event.values[1]*GS_SENSITIVE), (int)(event.values[2]*GS_SENSITIVE),
			event.timestamp/NANOSEC_TO_MILLISEC);
	}

	static native void onGSensorData(int valueX, int valueY, int valueZ, long timestamp);
}
