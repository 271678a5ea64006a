/*
 * Routes UV sensor events into uvSensor, using values[1] as a selector. A selector of −2 or −3
 * stores values[0] in a fixed sensorData slot. Any non-negative value is a full sample that is
 * decoded, timestamped and pushed through uvSensor's record pipeline. Negative selectors other
 * than −2 and −3 are ignored.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class UvSensorListener implements SensorEventListener {
    final MaximUVSensor uvSensor;

    UvSensorListener(MaximUVSensor uv) {
        this.uvSensor = uv;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Runs outside the synchronized block, and only the first event's timestamp is kept as the
        // starting reference.
        if (!this.uvSensor.firstEventReceived) {
            this.uvSensor.firstTimestamp = event.timestamp;
            this.uvSensor.firstEventReceived = true;
        }
        // Locks this listener instance rather than uvSensor, so it serializes only this listener's
        // callbacks.
        synchronized (this) {
            if (event.values[1] == -2.0f) {
                this.uvSensor.sensorData[6] = event.values[0];
            } else if (event.values[1] == -3.0f) {
                this.uvSensor.sensorData[5] = event.values[0];
            } else if (event.values[1] >= 0.0f) {
                // For example, values[0] = 5 gives a counter of 10, and values[1] = 2080 gives
                // 130, which is above 127 and becomes −126.
                float counter = event.values[0] * 2.0f;
                float sample = event.values[1] / 16.0f;
                // values above 127 are negative in 8-bit two's complement
                if (sample > 127.0f) {
                    sample = -1.0f * (256.0f - sample);
                }
                this.uvSensor.sensorData[0] = counter;
                this.uvSensor.sensorData[4] = sample;
                int i = this.uvSensor.sampleCount;
                this.uvSensor.sampleCount++;
                // The check uses the count before incrementing, so the AP temperature is read on
                // the first sample and on every 150th sample after it.
                if (i % 150 == 0) {
                    this.uvSensor.sensorData[11] = this.uvSensor.readApTemperature();
                }
                String date = new SimpleDateFormat("yyMMdd").format(Calendar.getInstance().getTime());
                String time = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
                // The yyMMdd and HHmmss strings parse to integers below 2^24, so they stay exact
                // when stored as floats.
                this.uvSensor.sensorData[12] = Integer.parseInt(date);
                this.uvSensor.sensorData[13] = Integer.parseInt(time);
                if (this.uvSensor.active) {
                    this.uvSensor.sensorData[8] = 1.0f;
                } else {
                    this.uvSensor.sensorData[8] = 0.0f;
                }
                this.uvSensor.inputRecord.altitude = this.uvSensor.currentAltitude;
                this.uvSensor.inputRecord.uvCounter = (int) this.uvSensor.sensorData[0];
                this.uvSensor.updateInput();
                this.uvSensor.currentTimestamp = event.timestamp;
                this.uvSensor.intervalTime = this.uvSensor.computeIntervalTime();
                this.uvSensor.currentRecord.intervalTime = this.uvSensor.intervalTime;
                this.uvSensor.currentRecord.devicePressure = this.uvSensor.devicePressure;
                this.uvSensor.recordList.add(new UvRecord(this.uvSensor.currentRecord));
                // Any processingMode other than 0, 1 or 2 adds the record to the list but calls
                // none of the processing methods.
                if (this.uvSensor.processingMode == 0) {
                    this.uvSensor.processImmediate();
                } else if (this.uvSensor.processingMode == 1) {
                    this.uvSensor.processQueued();
                } else if (this.uvSensor.processingMode == 2) {
                    this.uvSensor.processFrom(0);
                }
                // Updated last, so everything called above still reads the previous sample's
                // timestamp.
                this.uvSensor.previousTimestamp = this.uvSensor.currentTimestamp;
            }
        }
    }
}
