/*
 * Receives the events of a continuous extension sensor (the HRM LEDs) registered with
 * SsensorManager.registerListener, and its accuracy changes.
 */
package com.samsung.android.sdk.sensorextension;

public interface SsensorEventListener {
    void OnSensorChanged(SsensorEvent event);

    void OnAccuracyChanged(Ssensor sensor, int accuracy);
}
