/*
 * Receives the result of one MaximUVSensor measurement, registered with MaximUVSensor.register.
 */
package com.samsung.android.sdk.sensorextension;

interface UvResultCallback {
    void onResult(UvResult result);
}
