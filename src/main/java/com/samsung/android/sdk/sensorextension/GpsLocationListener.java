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
    final UvRecorder uvSensor;

    GpsLocationListener(UvRecorder uv) {
        this.uvSensor = uv;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!this.uvSensor.hasFix && this.uvSensor.locationMode == 1) {
            // Copied so that later changes to the delivered Location do not alter the stored one.
            this.uvSensor.gpsLocation = new Location(location);
            this.uvSensor.hasFix = true;
            this.uvSensor.logValues[1] = (float) this.uvSensor.gpsLocation.getLatitude();
            this.uvSensor.logValues[2] = (float) this.uvSensor.gpsLocation.getLongitude();
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
