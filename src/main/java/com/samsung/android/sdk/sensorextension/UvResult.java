/*
 * The result of one UV measurement that MaximUVSensor fills and hands to its UvResultCallback.
 * uvIndex is the last algorithm output and maxUvIndex the peak, -1 on timeout; timestamp is in
 * milliseconds; the peak time is kept as hhmmss.fff and as seconds since the start.
 */
package com.samsung.android.sdk.sensorextension;

class UvResult {
    float uvIndex;
    float maxUvIndex;
    boolean hasLocation;
    long timestamp;
    float peakTimeOfDay;
    float peakElapsedSeconds;
    float algoOutput7;
    float algoOutput8;
}
