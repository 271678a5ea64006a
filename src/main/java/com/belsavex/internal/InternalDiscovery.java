/*
 * Offers one built-in step counter as a discoverable device to a native discovery session. start
 * stores the native session handle and asks either the Google Fit counter or the sensor-based
 * counter whether it is available. The asynchronous answer reports the device and then queues stop
 * on a shared single-thread executor. stop reports discovery finished and clears the handle.
 * Because the availability callbacks and stop check the handle under the same lock, nothing is
 * reported to a session after it has finished. The device ids reported here are the addresses
 * InternalTransport later matches.
 */
package com.belsavex.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belsavex.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class InternalDiscovery
{
    /**
     * Static, so all instances share one worker thread; stop runs there after an availability
     * answer.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private Context mContext = null;
    private GoogleFitStepCounter m_legacyStepCounter;
    private InternalStepCounter m_stepCounter;
    private ScheduledFuture m_DiscoveryTimeoutTaskFuture = null;
    private final Object m_DiscoveryTimeoutTaskLock = new Object();

    /**
     * Native session handle; 0 means there is no session or it has already finished, and both
     * reporting paths skip while it is 0.
     */
    private long m_nNativeDiscovery = 0;
    private boolean m_bSsensorExtensionInitialized = false;

    public InternalDiscovery(Context context) {
        Logger.str("InternalDiscovery constructor");
        mContext = context;
    }

    static public InternalDiscovery create(Context context)
    {
        return new InternalDiscovery(context);
    }

    static public boolean isInternalAvailable()
    {
        return true;
    }

    /**
     * With Google Fit, any Play services status other than disabled, missing or invalid counts as
     * available, so a status asking for an update still returns true. Otherwise the device's step
     * counter sensor feature decides.
     */
    static public boolean isStepCounterAvailable(Context context, boolean useGoogleFit)
    {
        if (useGoogleFit)
        {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(context);
            return status != ConnectionResult.SERVICE_DISABLED &&
                    status != ConnectionResult.SERVICE_MISSING &&
                    status != ConnectionResult.SERVICE_INVALID;
        }
        else
        {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        }
    }

    /**
     * Always returns true; the outcome arrives later through the native callbacks.
     */
    public boolean start(long nNativeDiscovery, boolean useGoogleFit) {
        Logger.str("Internal discovery start");
        m_nNativeDiscovery = nNativeDiscovery;

        if (useGoogleFit) {
            m_legacyStepCounter = new GoogleFitStepCounter();
            m_legacyStepCounter.isAvailable(mContext, isSuccessed -> {
                Logger.str("InternalDiscovery: google fit step counter available = " + isSuccessed);
                synchronized (m_DiscoveryTimeoutTaskLock) {
                    // Checking the handle inside the lock stops this report from racing with stop,
                    // which clears the handle under the same lock.
                    if (isSuccessed && 0 != m_nNativeDiscovery) {
                        onDeviceFound(m_nNativeDiscovery, "GoogleFit Step Counter", "GoogleFit Step Counter", 0);
                    }
                }
                // finishes once, unless stop() already has
                executor.execute(this::stop);
            });
        }
        else {
            m_stepCounter = new InternalStepCounter();
            m_stepCounter.isAvailable(mContext, isSuccessed -> {
                Logger.str("InternalDiscovery: internal step counter available = " + isSuccessed);
                synchronized (m_DiscoveryTimeoutTaskLock) {
                    if (isSuccessed && 0 != m_nNativeDiscovery) {
                        onDeviceFound(m_nNativeDiscovery, "Internal Step Counter", "FF:FF:FF:FF:FF:FF", 0);
                    }
                }
                // finishes once, unless stop() already has
                executor.execute(this::stop);
            });
        }
        return true;
    }

    public void stop() {
        synchronized (m_DiscoveryTimeoutTaskLock) {
            Logger.str("Internal discovery stop");

            // Cancels a pending timeout task, if one was scheduled, and purges it from the shared
            // executor's queue.
            if (null != m_DiscoveryTimeoutTaskFuture) {
                m_DiscoveryTimeoutTaskFuture.cancel(false);
                m_DiscoveryTimeoutTaskFuture = null;
                executor.purge();
            }

            // Immediately report discovery finished
            if (0 != m_nNativeDiscovery) {
                onDiscoveryFinished(m_nNativeDiscovery);
                m_nNativeDiscovery = 0;
            }
        }
    }

    private boolean hasCameraWithFlash()
    {
        // Requires both a camera and a flash.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    static native public void onDeviceFound(long nNativeDiscovery, String deviceName, String deviceId, int dRssi);

    static native public void onDiscoveryFinished(long nNativeDiscovery);

    static native public void onPermissionRequired(long nNativeDiscovery, int permission);
}
