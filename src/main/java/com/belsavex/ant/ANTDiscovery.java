/*
 * Runs a timed ANT+ search for blood pressure monitors, heart rate monitors and weight scales, and
 * reports results to native code through the pointer passed to start. start posts a task to the
 * main looper that opens three async scan controllers, which are stored on the ANTManager
 * singleton. It also schedules stop on a single-thread executor for when the search time runs out.
 * Each found device is forwarded to the native onDeviceFound. The first of stop, a search-stopped
 * callback or a setup failure reports completion through onDiscoveryFinished, which zeroes the
 * pointer so that later finishes skip the native call.
 */
package com.belsavex.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.belsavex.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery {
	/**
	 * Default search length used when start receives 0 milliseconds; 5 becomes 5000 ms.
	 */
	private static int SECONDS_TO_SEARCH = 5;
	private Context mContext = null;
	/**
	 * Native discovery object; 0 means no receiver, and it is checked before every native
	 * callback.
	 */
	private long m_nNativeDiscoveryPtr  = 0;
	/**
	 * Static, so all instances share one thread for their timeout tasks.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private AntPlusHeartRatePcc hrPcc = null;
	private AntPlusBloodPressurePcc bpPcc = null;
	private AntPlusWeightScalePcc wsPcc = null;
	/**
	 * Pending timeout, kept so that a new start or an early finish can cancel it.
	 */
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	private Handler mMainHandler;
	
	public static native void onDiscoveryFinished(long nNativePtr);
	/**
	 * deviceName is the display name followed by the type name, and deviceId is the ANT device
	 * number, a colon and the type name.
	 */
	public static native void onDeviceFound(long nNativePtr, String deviceName, String deviceId);
	
	/**
	 * Returns null when no ANT+ plugins version string is found, so callers must check for null.
	 */
	public static ANTDiscovery create(Context context)
	{
		if (ANTManager.isANTAvailable(context))
		{
			return new ANTDiscovery(context);
		}
		
		return null;
	}

    AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver(){
		@Override
		public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo result) {
			onDeviceFound(result, result.getAntDeviceNumber(), ANTManager.DeviceType.BPM);

		}

		@Override
		public void onSearchStopped(RequestAccessResult result) {
			Logger.str("mBPScanResultReceiver::onSearchStopped, result = " + result);
			// Clearing the shared controller keeps stop from closing a scan that has already
			// stopped.
			onDiscoveryFinished();
			ANTManager.GetInstance().mBPScanController = null;
		}
	};

    AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver(){

		@Override
		public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo result) {
			onDeviceFound(result, result.getAntDeviceNumber(), ANTManager.DeviceType.HRM);
		}

		@Override
		public void onSearchStopped(RequestAccessResult result) {
            Logger.str("mHRScanResultReceiver::onSearchStopped, result = " + result);
			onDiscoveryFinished();
			ANTManager.GetInstance().mHRScanController = null;
		}
	};
    
    AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver(){

		@Override
		public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo result) {
			onDeviceFound(result, result.getAntDeviceNumber(), ANTManager.DeviceType.WEIGHT);
			
		}

		@Override
		public void onSearchStopped(RequestAccessResult result) {
            Logger.str("mWSScanResultReceiver::onSearchStopped, result = " + result);
			onDiscoveryFinished();
			ANTManager.GetInstance().mWSScanController = null;
		}
	};
	
	public ANTDiscovery(Context context) {
		mContext = context;
		ReleasePCC();
		// Bound to the main looper; start posts controller creation here.
		mMainHandler = new Handler(mContext.getMainLooper());
	}
	
	public boolean start(long nNativePtr, int milliseconds)
	{
		Logger.str("ANT discovery start");
		m_nNativeDiscoveryPtr = nNativePtr;
		Logger.str("Missing Dependency:" + AntPlusHeartRatePcc.getMissingDependencyName());

		Runnable initControllers = new Runnable() {
			@Override
			public void run() {
				try{
					ANTManager.GetInstance().mBPScanController = AntPlusBloodPressurePcc.requestAsyncScanController(mContext, 0, mBPScanResultReceiver);
					ANTManager.GetInstance().mHRScanController = AntPlusHeartRatePcc.requestAsyncScanController(mContext, 0, mHRScanResultReceiver);
					ANTManager.GetInstance().mWSScanController = AntPlusWeightScalePcc.requestAsyncScanController(mContext, 0, mWSScanResultReceiver);
					
					// Only logged; a null controller does not end discovery.
					boolean initializedAllControllers = (ANTManager.GetInstance().mBPScanController != null && ANTManager.GetInstance().mHRScanController != null && ANTManager.GetInstance().mWSScanController != null);

					Logger.str("ANTDiscovery::start() every controller initialized = " + initializedAllControllers);
				}
				catch(RuntimeException initException){
					Logger.str("RuntimeException " + initException.getLocalizedMessage());
					// A RuntimeException from any request ends discovery at once and cancels any
					// pending timeout.
					onDiscoveryFinished();
				}
				
			}
		};
		
    	// Posted rather than run, so start returns before the controllers exist.
    	mMainHandler.post(initControllers);
    	
		// For example, 0 gives 5 * 1000 = 5000 ms, and 3000 gives 3000 ms.
		int milliSecondsToSearch = milliseconds == 0 ? SECONDS_TO_SEARCH * 1000 : milliseconds;
		// Drops an earlier start's timeout so that only one scheduled stop is pending.
		cancelTimeoutTask();
		this.m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
			
			public void run() {
				stop();
			}
		}, milliSecondsToSearch, TimeUnit.MILLISECONDS);
		// Always true; failures surface only through the finish callback.
		return true;
	}

	/**
	 * Runs on the executor thread when the timeout fires, and can also be called directly. Each
	 * open controller is closed and cleared, then completion is reported, which reaches native
	 * code only if the pointer is still set.
	 */
	public void stop()
	{
		Logger.str("ANT discovery stop");
		if (ANTManager.GetInstance().mBPScanController != null)	{
			ANTManager.GetInstance().mBPScanController.closeScanController();
			ANTManager.GetInstance().mBPScanController = null;
		}
		if (ANTManager.GetInstance().mHRScanController != null)	{
			ANTManager.GetInstance().mHRScanController.closeScanController();
			ANTManager.GetInstance().mHRScanController = null;
		}
		if (ANTManager.GetInstance().mWSScanController != null)	{
			ANTManager.GetInstance().mWSScanController.closeScanController();
			ANTManager.GetInstance().mWSScanController = null;
		}
		
		onDiscoveryFinished();
	}
	
	private void onDeviceFound(AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo, int deviceNumber, ANTManager.DeviceType type)	{
		Logger.str("ANT device found: " + asyncScanResultDeviceInfo.getDeviceDisplayName() + "(" + asyncScanResultDeviceInfo.getAntDeviceNumber() + ") " + type.name());
		// Results arriving after a finish has zeroed the pointer are logged but not forwarded.
		if(m_nNativeDiscoveryPtr != 0){
			// For example, display name "Strap", number 12345 and type HRM give the name
			// "StrapHRM" and the id "12345:HRM".
			onDeviceFound(m_nNativeDiscoveryPtr, asyncScanResultDeviceInfo.getDeviceDisplayName() + type.name(), Integer.toString(deviceNumber) + ":" + type.name());
		}
	}
	
	/**
	 * Synchronized on the instance, together with cancelTimeoutTask, so the timeout thread and
	 * main-thread callbacks cannot interleave while clearing the pointer.
	 */
	private synchronized void onDiscoveryFinished()	{
		Logger.str("ANT discovery finished");
		cancelTimeoutTask();
		if (m_nNativeDiscoveryPtr != 0)	{
			onDiscoveryFinished(m_nNativeDiscoveryPtr);
		}
		
		m_nNativeDiscoveryPtr = 0;
	}
	
	private synchronized void cancelTimeoutTask()	{
		if (m_discoveryTimeoutTaskFuture != null)	{
			// cancel(false) does not interrupt a stop that is already running; purge removes the
			// cancelled task from the executor queue.
			m_discoveryTimeoutTaskFuture.cancel(false);
			m_discoveryTimeoutTaskFuture = null;
			executor.purge();
		}
	}
	
	/**
	 * Releases access for each plugin connection that is held and nulls its field.
	 */
	private void ReleasePCC()	{
		if (bpPcc != null)	{
			bpPcc.releaseAccess();
			bpPcc = null;
		}
		
		if (hrPcc != null)	{
			hrPcc.releaseAccess();
			hrPcc = null;
		}
		
		if (wsPcc != null)	{
			wsPcc.releaseAccess();
			wsPcc = null;
		}
	}
}
