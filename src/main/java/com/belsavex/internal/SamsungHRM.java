/*
 * Reads heart-rate sensor values through the sensor-extension SDK and forwards the first value of
 * each event to a Listener. init() must come first: it builds the extension and its manager and
 * reports whether either of the two heart-rate feature types is enabled. connect() and
 * disconnect() then register and unregister this object on one of those sensors. Both methods
 * prefer the IR type over the red one, so they pick the same sensor.
 */
package com.belsavex.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.belsavex.logger.Logger;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorEvent;
import com.samsung.android.sdk.sensorextension.SsensorEventListener;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;

public class SamsungHRM implements SsensorEventListener
{
    private SsensorExtension mSensorExtension = null;
    private SsensorManager mSensorManager = null;

    private Listener mListener = null;

    /**
     * Result of init(): Available only when a heart-rate feature is enabled, PermissionRequired
     * when the SDK throws SecurityException, and Unavailable in every other case.
     */
    enum Status
    {
        Available,
        PermissionRequired,
        Unavailable
    }

    interface Listener
    {
        void onNewData(double value);
    }

    public SamsungHRM()
    {
    }

    Status init(Context context)
    {
        try
        {
            mSensorExtension = new SsensorExtension();
            mSensorExtension.initialize(context);
            // Both fields stay set even when no heart-rate feature is found, so a later connect()
            // fails on the feature check rather than the null check.
            mSensorManager = new SsensorManager(context, mSensorExtension);

            // Sensor types 2 and 3 are the heart rate sensors
            if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_IR) || mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_RED))
            {
                Logger.str("Samsung HRM sensor exists in system");
                return Status.Available;
            }
        }
        catch (SsdkUnsupportedException e)
        {
            Logger.str("Samsung sensors are unavailable");
            return Status.Unavailable;
        }
        catch (java.lang.IllegalMonitorStateException e)
        {
            Logger.str("Samsung sensors extension is already initialized");
        }
        catch (SecurityException e)
        {
            return Status.PermissionRequired;
        }
        return Status.Unavailable;
    }

    boolean connect(Listener listener)
    {
        // Refuses unless init() created both objects and a listener is given; in that case
        // mListener is left unchanged.
        if ((mSensorExtension == null)||(mSensorManager == null)||(listener == null))
        {
            return false;
        }

        mListener = listener;

        if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_IR))
        {
            // The IR sensor is tried first and wins when both types are enabled;
            // SENSOR_DELAY_FASTEST asks for the highest event rate.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_RED))
        {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_RED), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else
        {
            return false;
        }

        return true;
    }

    boolean disconnect()
    {
        // Cleared before any check, so events arriving after this call are dropped even when it
        // returns false.
        mListener = null;

        if ((mSensorExtension == null)||(mSensorManager == null))
        {
            return false;
        }

        // Same IR-then-red choice as connect(), so it unregisters the sensor that connect()
        // registered, as long as the enabled features have not changed.
        if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_IR))
        {
            mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR));
        }
        else if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_RED))
        {
            mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_RED));
        }
        else
        {
            return false;
        }

        return true;
    }

    @Override
    public void OnSensorChanged(SsensorEvent sensorEvent)
    {
        // An event with an empty values array is ignored; only values[0] is forwarded, widened to
        // double.
        if ((mListener != null) && (sensorEvent.values.length > 0))
        {
            mListener.onNewData(sensorEvent.values[0]);
        }
    }

    @Override
    public void OnAccuracyChanged(Ssensor ssensor, int accuracy)
    {
        Logger.str("SamsungHRM: accuracy changed " + accuracy + ", do nothing");
    }
}
