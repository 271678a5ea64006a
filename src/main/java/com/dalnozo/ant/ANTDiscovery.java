/*
 * Runs a timed scan for ANT+ heart-rate, blood-pressure and weight-scale sensors and reports each
 * sensor found, and the end of the scan, to native code identified by a pointer. start posts
 * creation of the three scan controllers to the main thread, stores them in the ANTManager
 * singleton, and schedules stop on a shared executor as a timeout. The scan ends through stop,
 * through any receiver's onSearchStopped, or through the RuntimeException path. Each of these goes
 * through onDiscoveryFinished, which cancels the timeout and clears the pointer, so only the first
 * of them reaches native code.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery {
	/**
	 * Default scan length in seconds, used when start is given a timeout of 0.
	 */
	private static int SECONDS_TO_SEARCH = 5;
	/**
	 * Static, so all instances share one worker thread. Timeout tasks therefore run stop on that
	 * thread, not on the main thread.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private Context mContext = null;
	private Handler mMainHandler;
	
	/**
	 * Native listener pointer. 0 means no scan is reporting, and both onDeviceFound and
	 * onDiscoveryFinished skip their native calls while it is 0.
	 */
	private long m_nNativeDiscoveryPtr = 0;
	
	private AntPlusHeartRatePcc hrPcc = null;
	private AntPlusBloodPressurePcc bpPcc = null;
	private AntPlusWeightScalePcc wsPcc = null;
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	
	public native static void onDeviceFound(long nativePtr, String deviceName, String deviceId);
	public native static void onDiscoveryFinished(long nativePtr);
	
	
	public ANTDiscovery(Context context) {
		mContext = context;
		ReleasePCC();
		mMainHandler = new Handler(context.getMainLooper());
    }
	public static ANTDiscovery create(Context context) {
		// Returns null when no ANT+ plugin version is installed, so callers must check the result
		// before use.
		if(ANTManager.isANTAvailable(context)) {
			return new ANTDiscovery(context);
	    }
	    return null;
	}
	/**
	 * timeout is in milliseconds. The method always returns true; a controller setup failure is
	 * only reported through the finish callback.
	 */
	public boolean start(long nativePtr, int timeout) {
		Logger.str("ANT discovery start");
		m_nNativeDiscoveryPtr = nativePtr;
		Logger.str("Missing Dependency:"+AntPlusHeartRatePcc.getMissingDependencyName());
		Runnable startScanners = new Runnable() {
			public void run() {
				try {
			    	ANTManager.GetInstance().mBPScanController = AntPlusBloodPressurePcc.requestAsyncScanController(mContext, 0, mBPScanResultReceiver);
			    	ANTManager.GetInstance().mHRScanController = AntPlusHeartRatePcc.requestAsyncScanController(mContext, 0, mHRScanResultReceiver);
			    	ANTManager.GetInstance().mWSScanController = AntPlusWeightScalePcc.requestAsyncScanController(mContext, 0, mWSScanResultReceiver);
			    	Logger.str("ANTDiscovery::start() every controller initialized = " + (ANTManager.GetInstance().mBPScanController != null && ANTManager.GetInstance().mHRScanController != null && ANTManager.GetInstance().mWSScanController != null));
			    } catch ( RuntimeException e ) {
			    	Logger.str("RuntimeException " + e.getLocalizedMessage());
			    	onDiscoveryFinished();
		        }
			}
		};
		// The controllers are created later on the main looper's thread, so start returns before
		// they exist. The timeout below is scheduled immediately.
		mMainHandler.post(startScanners);
		
		if(timeout == 0) {
			// Example: start(ptr, 0) scans for 5 * 1000 = 5000 ms. Any nonzero value is used as
			// given.
			timeout = SECONDS_TO_SEARCH*1000;
		}
		
		// The timeout will cancel the discovery if it hasn't been already.
        cancelTimeoutTask();
        // This is scheduled only after the previous timeout is cancelled, which keeps an earlier
        // start's timer from cutting this scan short.
        m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
            public void run() {
            	stop();
            }
        }, timeout, TimeUnit.MILLISECONDS);
        
	    return true;
	}
	
	/**
	 * Closes and clears each controller that exists, then finishes. If the scan has already
	 * finished, this only closes leftover controllers, because the cleared pointer blocks a second
	 * native finish callback.
	 */
	public void stop() {
		Logger.str("ANT discovery stop");
	    if (ANTManager.GetInstance().mBPScanController != null) {
	    	ANTManager.GetInstance().mBPScanController.closeScanController();
	    	ANTManager.GetInstance().mBPScanController = null;
	    }
	    if (ANTManager.GetInstance().mHRScanController != null) {
	    	ANTManager.GetInstance().mHRScanController.closeScanController();
	    	ANTManager.GetInstance().mHRScanController = null;
	    }
	    if (ANTManager.GetInstance().mWSScanController != null) {
	    	ANTManager.GetInstance().mWSScanController.closeScanController();
	    	ANTManager.GetInstance().mWSScanController = null;
	    }
	    onDiscoveryFinished();
	}

	private void onDeviceFound(AsyncScanController.AsyncScanResultDeviceInfo info, int deviceId, ANTManager.DeviceType deviceType) {
    	Logger.str("ANT device found: "+info.getDeviceDisplayName()+"("+info.getAntDeviceNumber()+") "+deviceType.name());
    	if(m_nNativeDiscoveryPtr != 0) {
    		// The name is the display name followed directly by the type name. The id joins the
    		// ANT device number and type with a colon, so device 12345 from the heart-rate
    		// receiver gives "12345:HRM".
    		onDeviceFound(m_nNativeDiscoveryPtr, info.getDeviceDisplayName()+deviceType.name(), Integer.toString(deviceId)+":"+deviceType.name());
    	}
	}
	
    AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver = 
 	        new AsyncScanController.IAsyncScanResultReceiver() {
 		
 		@Override
 		public void onSearchStopped(RequestAccessResult result) {
 			Logger.str("mBPScanResultReceiver::onSearchStopped, result = " + result);
 			
 			// When any one receiver stops, discovery ends for native code, even if the other two
 			// controllers are still scanning.
 			onDiscoveryFinished();
 			if(ANTManager.GetInstance().mBPScanController != null) {
 				ANTManager.GetInstance().mBPScanController = null;
 			}
 		}
 		
 		@Override
 		public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo info) {
 			onDeviceFound(info, info.getAntDeviceNumber(), ANTManager.DeviceType.BPM);
 		}
     };
     AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver = 
  	        new AsyncScanController.IAsyncScanResultReceiver() {
  		
  		@Override
  		public void onSearchStopped(RequestAccessResult result) {
  			Logger.str("mHRScanResultReceiver::onSearchStopped, result = " + result);
  			
  			onDiscoveryFinished();
  			if(ANTManager.GetInstance().mHRScanController != null) {
	 			ANTManager.GetInstance().mHRScanController = null;
	 		}
  		}
  		
  		@Override
  		public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo info) {
  			onDeviceFound(info, info.getAntDeviceNumber(), ANTManager.DeviceType.HRM);
  		}
    };
    AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver = 
   	        new AsyncScanController.IAsyncScanResultReceiver() {
   		
   		@Override
   		public void onSearchStopped(RequestAccessResult result) {
   			Logger.str("mWSScanResultReceiver::onSearchStopped, result = " + result);
   			
   			onDiscoveryFinished();
   			if(ANTManager.GetInstance().mWSScanController != null) {
	 			ANTManager.GetInstance().mWSScanController = null;
	 		}
   		}
   		
   		@Override
   		public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo info) {
   			onDeviceFound(info, info.getAntDeviceNumber(), ANTManager.DeviceType.WEIGHT);
   		}
     };
     
    /**
     * Synchronized on this instance together with cancelTimeoutTask, because it is reached both
     * from the executor's timeout thread and from scan callbacks.
     */
    private synchronized void onDiscoveryFinished() {
    	Logger.str("ANT discovery finished");
    	// Cancelling here matters when the finish came from a receiver or the error path, so the
    	// pending timer does not fire afterwards.
    	cancelTimeoutTask();
    	if(m_nNativeDiscoveryPtr != 0) {
    		onDiscoveryFinished(m_nNativeDiscoveryPtr);
    	}
    	m_nNativeDiscoveryPtr = 0;
    }
    
    private synchronized void cancelTimeoutTask() {
        if (m_discoveryTimeoutTaskFuture != null) {
            // cancel(false) does not interrupt a timeout that is already running stop. purge
            // removes the cancelled task from the executor queue right away.
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            executor.purge();
        }
    }
	
	/**
	 * Releases any held plugin access handles and sets them to null, so a repeated call does
	 * nothing.
	 */
	private void ReleasePCC() {
		if(bpPcc != null) {
			bpPcc.releaseAccess();
			bpPcc = null;
		}
		if(hrPcc != null) {
			hrPcc.releaseAccess();
			hrPcc = null;
		}
		if(wsPcc != null) {
			wsPcc.releaseAccess();
			wsPcc = null;
		}
	}
	
}
