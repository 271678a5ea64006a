package com.dalnozo.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Internal discovery
 */
public class InternalDiscovery
{
    private Context mContext = null;
    private GoogleFitStepCounter m_stepCounter;

    //Thread to handle scheduled tasks
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    //Task to stop discovery
    private ScheduledFuture m_DiscoveryTimeoutTaskFuture = null;
    private final Object m_DiscoveryTimeoutTaskLock = new Object();

    private long m_nNativeDiscovery = 0;

    /** Samsung SDK related*/
    private boolean m_bSsensorExtensionInitialized = false;


    //Constructor
    public InternalDiscovery(Context context)
    {
        Logger.str("InternalDiscovery constructor");
        mContext = context;
    }


    /**
     * Creates new instance of the Internal discovery
     *
     * @param context{Context} - the context of the Main activity (for permission requests)
     * @return InternalDiscovery - new instance
     */
    public static InternalDiscovery create(Context context)
    {
        return new InternalDiscovery(context);
    }

    /**
     * Check if internal transport is available
     */
    public static boolean isInternalAvailable()
    {
        return true;
    }

    /**
     * Check if Pedometer transport is available
     */
    public static boolean isStepCounterAvailable(Context context, boolean useGoogleFit)
    {
        if(useGoogleFit)
        {
            //Google Fit is unavailable when Google Play services are missing, disabled or invalid
            int nStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (nStatus == ConnectionResult.SERVICE_MISSING || nStatus == ConnectionResult.SERVICE_DISABLED
                    || nStatus == ConnectionResult.SERVICE_INVALID) {
                return false;
            } else {
                return true;
            }
        }

        //Check if system step counter available
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            return true;
        }

        return false;
    }


    /**
     * Start discovery
     *
     * @param nNativeDiscovery{long} - pointer to native discovery object
     * @param advertiseSystemStepCounter{boolean} - advertise the system step counter if it exists
     */
    public boolean start(long nNativeDiscovery, boolean advertiseSystemStepCounter)
    {
        Logger.str("Internal discovery start");

        m_nNativeDiscovery = nNativeDiscovery;

        //Advertise system step counter (if requested and exists)
        if (advertiseSystemStepCounter && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER))
        {
            onDeviceFound(m_nNativeDiscovery, "Internal Step Counter", "FF:FF:FF:FF:FF:FF", 0);
            Logger.str("Android step counter exists in system");
        }

        m_stepCounter = new GoogleFitStepCounter();
        m_stepCounter.isAvailable(mContext, new GoogleFitStepCounter.CompletionListener() {
            @Override
            public void onResult(boolean status) {
                Logger.str("InternalDiscovery: google fit step counter available = " + status);
                synchronized (m_DiscoveryTimeoutTaskLock) {
                    if (status && 0 != m_nNativeDiscovery) {
                        onDeviceFound(m_nNativeDiscovery, "GoogleFit Step Counter", "GoogleFit Step Counter", 0);
                    }
                }
                //Finishes once, unless stop() already has
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                });
            }
        });

        return true;
    }


    /**
     * Stop discovery
     */
    public void stop()
    {
        synchronized (m_DiscoveryTimeoutTaskLock)
        {
            Logger.str("Internal discovery stop");

            //Cancel current task and purge execution queue
            if (m_DiscoveryTimeoutTaskFuture != null)
            {
                m_DiscoveryTimeoutTaskFuture.cancel(false);
                m_DiscoveryTimeoutTaskFuture = null;
                executor.purge();
            }

            //Immediately signal discovery finished to keep JNI architecture
            if (0 != m_nNativeDiscovery)
            {
                onDiscoveryFinished(m_nNativeDiscovery);
                m_nNativeDiscovery = 0;
            }

        }
    }


    private boolean hasCameraWithFlash()
    {
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    //Native functions
    public static native void onDeviceFound(long discovery, String name, String address, int rssi);
    public static native void onDiscoveryFinished(long discovery);
    public static native void onPermissionRequired(long discovery, int permission);
}
