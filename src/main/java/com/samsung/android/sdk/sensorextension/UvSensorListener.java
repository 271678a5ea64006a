/*
 * Routes UV sensor events into uvSensor, using values[1] as a selector. A selector of −2 or −3
 * stores values[0] in a fixed algoInput slot. Any non-negative value is a full sample that is
 * decoded, timestamped and pushed through uvSensor's record pipeline. Negative selectors other
 * than −2 and −3 are ignored.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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
        if (this.uvSensor.startNanos == 0L) {
            this.uvSensor.startNanos = event.timestamp;
        }
        // Locks this listener instance rather than uvSensor, so it serializes only this listener's
        // callbacks.
        synchronized (this) {
            if (event.values[1] == -2.0f) {
                this.uvSensor.algoInput[6] = event.values[0];
            } else if (event.values[1] == -3.0f) {
                this.uvSensor.algoInput[5] = event.values[0];
            } else if (event.values[1] >= 0.0f) {
                // For example, values[0] = 5 gives a counter of 10, and values[1] = 2080 gives
                // 130, which is above 127 and becomes −126.
                float counter = event.values[0] * 2.0f;
                float sample = event.values[1] / 16.0f;
                // values above 127 are negative in 8-bit two's complement
                if (sample > 127.0f) {
                    sample = -1.0f * (256.0f - sample);
                }
                this.uvSensor.algoInput[0] = counter;
                this.uvSensor.algoInput[4] = sample;
                int count = this.uvSensor.counter;
                this.uvSensor.counter++;
                // The check uses the count before incrementing, so the AP temperature is read on
                // the first sample and on every 150th sample after it.
                if (count % 150 == 0) {
                    this.uvSensor.algoInput[11] = this.uvSensor.readExternalTemperature();
                }
                // One clock read for both, so that date and time belong to the same moment.
                Date now = Calendar.getInstance().getTime();
                String date = new SimpleDateFormat("yyMMdd").format(now);
                String time = new SimpleDateFormat("HHmmss").format(now);
                // The yyMMdd and HHmmss strings parse to integers below 2^24, so they stay exact
                // when stored as floats.
                this.uvSensor.algoInput[12] = Integer.parseInt(date);
                this.uvSensor.algoInput[13] = Integer.parseInt(time);
                if (this.uvSensor.enabled) {
                    this.uvSensor.algoInput[8] = 1.0f;
                } else {
                    this.uvSensor.algoInput[8] = 0.0f;
                }
                this.uvSensor.resultRecord.input3 = this.uvSensor.algoInput[3];
                this.uvSensor.resultRecord.uvRaw = (int) this.uvSensor.algoInput[0];
                this.uvSensor.copyToRecord();
                this.uvSensor.nowNanos = event.timestamp;
                this.uvSensor.elapsedSeconds = this.uvSensor.elapsedSeconds();
                this.uvSensor.resultRecord.intervalTime = this.uvSensor.elapsedSeconds;
                this.uvSensor.resultRecord.devicePressure = this.uvSensor.devicePressure;
                this.uvSensor.records.add(new UvSample(this.uvSensor.resultRecord));
                // Any measureMode other than 0, 1 or 2 adds the record to the list but calls
                // none of the processing methods.
                if (this.uvSensor.measureMode == 0) {
                    this.uvSensor.finish();
                } else if (this.uvSensor.measureMode == 1) {
                    this.uvSensor.finishAndSample();
                } else if (this.uvSensor.measureMode == 2) {
                    this.uvSensor.onSampleReady(0);
                }
                // Updated last, so everything called above still reads the previous sample's
                // timestamp.
                this.uvSensor.lastNanos = this.uvSensor.nowNanos;
            }
        }
    }
}
