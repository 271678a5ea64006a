/*
 * Receives the single event of a one-shot extension sensor (UV) requested with
 * SsensorManager.requestTriggerSensor.
 */
package com.samsung.android.sdk.sensorextension;

public interface StriggerEventListener {
    void onTrigger(SsensorEvent event);
}
