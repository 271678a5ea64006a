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
    final UvRecorder uvSensor;

    NetworkLocationListener(UvRecorder uv) {
        this.uvSensor = uv;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Because of the mode check, only one of the two location listeners can ever record a fix,
        // even when register starts both.
        if (!this.uvSensor.hasFix && this.uvSensor.locationMode == 2) {
            this.uvSensor.networkLocation = new Location(location);
            this.uvSensor.hasFix = true;
            this.uvSensor.logValues[1] = (float) this.uvSensor.networkLocation.getLatitude();
            this.uvSensor.logValues[2] = (float) this.uvSensor.networkLocation.getLongitude();
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }
}
