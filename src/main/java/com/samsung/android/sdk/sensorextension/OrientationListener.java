/*
 * Feeds accelerometer events into a UvRecorder by storing the timestamp and a copy of the values,
 * then recomputing the recorder's tilt from them.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class OrientationListener implements SensorEventListener {
    final UvRecorder recorder;

    OrientationListener(UvRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        this.recorder.timestamps[1] = event.timestamp;
        // Cloned because the framework may reuse the event's values array for later events.
        this.recorder.sensorValues = event.values.clone();
        this.recorder.tiltAngle = this.recorder.computeTiltDegrees();
        this.recorder.timestamps[0] = this.recorder.timestamps[1];
    }
}
