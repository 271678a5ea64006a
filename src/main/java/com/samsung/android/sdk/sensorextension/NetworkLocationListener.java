/*
 * Applies the same first-fix rule as the GPS listener, but for network fixes while locationMode is
 * 2, filling networkLocation and the latitude and longitude in use. The provider and status
 * callbacks do nothing.
 */
package com.samsung.android.sdk.sensorextension;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class NetworkLocationListener implements LocationListener {
    final UvRecorder recorder;

    NetworkLocationListener(UvRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Because of the mode check, only one of the two location listeners can ever record a fix,
        // even when register starts both.
        if (!this.recorder.hasFix && this.recorder.locationMode == 2) {
            this.recorder.networkLocation = new Location(location);
            this.recorder.hasFix = true;
            this.recorder.logValues[1] = (float) this.recorder.networkLocation.getLatitude();
            this.recorder.logValues[2] = (float) this.recorder.networkLocation.getLongitude();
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
