/*
 * Takes the first GPS fix after register or reset, and only while the recorder's locationMode is
 * 1. It copies the fix and sets the latitude and longitude in use. Later fixes are ignored until
 * hasFix is cleared.
 */
package com.samsung.android.sdk.sensorextension;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class GpsLocationListener implements LocationListener {
    final UvRecorder recorder;

    GpsLocationListener(UvRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!this.recorder.hasFix && this.recorder.locationMode == 1) {
            // Copied so that later changes to the delivered Location do not alter the stored one.
            this.recorder.gpsLocation = new Location(location);
            this.recorder.hasFix = true;
            this.recorder.logValues[1] = (float) this.recorder.gpsLocation.getLatitude();
            this.recorder.logValues[2] = (float) this.recorder.gpsLocation.getLongitude();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
