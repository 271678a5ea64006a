package com.dalnozo.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorEvent;
import com.samsung.android.sdk.sensorextension.SsensorEventListener;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;
import com.dalnozo.logger.Logger;

public class SamsungHRM implements SsensorEventListener {
    /**
     * SamsungHRM listener interface.
     * Defines the callback methods the SamsungHRM must implement
     */
    interface Listener
    {
        /**
         * This callback is called when new HR data arrives
         * @param value{double} - current heart rate
         */
        public void onNewData(double value);
    }

    /**
     * SamsungHRM status
     */
    enum Status
    {
        Available,          //SDK is available (also after init)
        PermissionRequired, //Required permission, wait and init
        Unavailable         //SDK is unavailable
    }

    private SsensorExtension mSensorExtension = null;
    private SsensorManager mSensorManager = null;

    private Listener mListener = null;

    /**
     * init samsung hrm helper
     *
     * @param context{Context} - reference context
     * @return{Status} - available, 'permission required' or 'unavailable'
     */
    Status init(Context context) {
        try {
            mSensorExtension = new SsensorExtension();
            mSensorExtension.initialize(context);

            mSensorManager = new SsensorManager(context, mSensorExtension);

            //Sensor types 2 and 3 are the heart rate sensors
            if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_IR)
                    || mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_RED))
            {
                Logger.str("Samsung HRM sensor exists in system");
                return Status.Available;
            }
        } catch (SsdkUnsupportedException e) {
            Logger.str("Samsung sensors are unavailable");
            return Status.Unavailable;
        }
        catch(IllegalMonitorStateException ex)
        {
            Logger.str("Samsung sensors extension is already initialized");
        }
        catch(SecurityException ex)
        {
            return Status.PermissionRequired;
        }

        return Status.Unavailable;
    }

    /**
     * connect sensor
     *
     * @param listener{Listener} - callback listener
     * @return{boolean} - connected
     */
    boolean connect(Listener listener) {
        if (mSensorExtension == null || mSensorManager == null || listener == null) {
            return false;
        }

        mListener = listener;

        if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_IR)) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_RED)) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_RED), SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            return false;
        }

        return true;
    }

    /**
     * disconnect sensor
     *
     * @return{boolean} - disconnected
     */
    boolean disconnect() {
        mListener = null;

        if (mSensorExtension == null || mSensorManager == null) {
            return false;
        }

        if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_IR)) {
            mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_IR));
        }
        else if (mSensorExtension.isFeatureEnabled(Ssensor.TYPE_HRM_LED_RED))
        {
            mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Ssensor.TYPE_HRM_LED_RED));
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void OnSensorChanged(SsensorEvent event) {
        if (mListener != null && event.values.length > 0) {
            mListener.onNewData(event.values[0]);
        }
    }

    @Override
    public void OnAccuracyChanged(Ssensor sensor, int accuracy) {
        // do nothing, for now just print accuracy value
        Logger.str("SamsungHRM: accuracy changed " + accuracy + ", do nothing");
    }
}
