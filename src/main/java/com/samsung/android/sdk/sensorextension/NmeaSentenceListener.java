/*
 * Appends each NMEA sentence from the location manager to the recorder's NMEA log, one line per
 * sentence, with its final character removed.
 */
package com.samsung.android.sdk.sensorextension;

import android.location.GpsStatus;

class NmeaSentenceListener implements GpsStatus.NmeaListener {
    final UvRecorder recorder;

    NmeaSentenceListener(UvRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // drop the trailing line terminator before logging
        String out = String.format("%s", nmea.substring(0, nmea.length() - 1));
        this.recorder.nmeaLogWriter.writeLine(out);
    }
}
