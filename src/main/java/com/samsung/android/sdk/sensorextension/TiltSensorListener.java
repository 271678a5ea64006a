/*
 * MaximUVSensor's rotation-vector listener (registered in measure modes 1 and 2). MaximUVSensor
 * reads no tilt value back, so its events change nothing.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class TiltSensorListener implements SensorEventListener {
    final MaximUVSensor uvSensor;

    TiltSensorListener(MaximUVSensor uv) {
        this.uvSensor = uv;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }
}
