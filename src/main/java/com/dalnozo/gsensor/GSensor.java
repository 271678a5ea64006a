/*
 * Streams accelerometer readings to native code as integer milli-g with millisecond timestamps.
 * Start creates one shared instance and registers it at normal delay; Stop unregisters and drops
 * it, and a second Start before Stop does nothing.
 */
package com.dalnozo.gsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GSensor implements SensorEventListener
{
	private SensorManager m_sensorManager = null;
	private Sensor m_accelerometer = null;
	
	private static GSensor g_instance = null;
	
	public GSensor(Context context) {
		m_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if(m_sensorManager != null) {
            m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
	}
	
	/**
	 * The static instance is the only state linking Start and Stop.
	 */
	static void Start(Context context)
	{
		if (g_instance != null) {
			return;
		}
		g_instance = new GSensor(context);
		g_instance.Resume();
	}
	
	static void Stop()
	{
		if (g_instance == null) {
			return;
		}
		g_instance.Suspend();
		g_instance = null;
	}

	public void Resume() {
        if(m_sensorManager != null) {
            m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
	}

	public void Suspend() {
        if(m_sensorManager != null) {
            m_sensorManager.unregisterListener(this);
        }
	}
	
	
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		
	}

	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.values.length < 3) {
			return;
		}
		// m/s^2 converted to milli-g
		int x = (int)(event.values[SensorManager.DATA_X] * 101.97162F);
		// Same factor on every axis: 9.80665 m/s^2 (one g) times 101.97162 gives about 1000,
		// truncated toward zero by the int cast.
		int y = (int)(event.values[SensorManager.DATA_Y] * 101.97162F);
		int z = (int)(event.values[SensorManager.DATA_Z] * 101.97162F);	
		
		// SensorEvent timestamps are nanoseconds, so dividing by 1,000,000 passes milliseconds.
		onGSensorData(x, y, z, event.timestamp / 1000000);
		
	}
	
	static native void onGSensorData(int x, int y, int z, long timestamp);
	
	
	
}
