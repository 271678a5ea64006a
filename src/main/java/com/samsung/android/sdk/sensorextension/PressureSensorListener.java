/*
 * Stores pressure readings in uvSensor. values[0] goes to devicePressure, and a second value, when
 * present, is divided by 1000 into algoInput[3], so 1500 becomes 1.5.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

class PressureSensorListener implements SensorEventListener {
    final MaximUVSensor uvSensor;

    PressureSensorListener(MaximUVSensor uv) {
        this.uvSensor = uv;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        this.uvSensor.devicePressure = event.values[0];
        if (event.values.length >= 2) {
            this.uvSensor.algoInput[3] = event.values[1] / 1.0E3f;
        } else {
            // algoInput[3] then keeps its previous value.
            Log.e(MaximUVSensor.TAG, "Pressure Sensor has not Altitude info.....");
        }
    }
}
