/*
 * Hands the current location that the Samsung location service reports to MaximUVSensor, which
 * needs a location before its algorithm can finish a measurement.
 */
package com.samsung.android.sdk.sensorextension;

import android.location.Location;

import com.samsung.location.SCurrentLocListener;

class CurrentLocationListener implements SCurrentLocListener {
    final MaximUVSensor uvSensor;

    CurrentLocationListener(MaximUVSensor uv) {
        this.uvSensor = uv;
    }

    @Override
    public void onCurrentLocation(Location location) {
        this.uvSensor.setLocation(location, 0);
    }
}
