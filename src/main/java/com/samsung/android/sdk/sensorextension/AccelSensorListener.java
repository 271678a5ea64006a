/*
 * MaximUVSensor's accelerometer listener. MaximUVSensor creates it but registers it with no sensor
 * and reads nothing from it, so its events change nothing.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AccelSensorListener implements SensorEventListener {
    final MaximUVSensor uvSensor;

    AccelSensorListener(MaximUVSensor uv) {
        this.uvSensor = uv;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }
}
