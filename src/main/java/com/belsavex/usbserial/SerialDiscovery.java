/*
 * Runs a one-shot discovery of USB serial devices for native code. start stores the native
 * listener pointer and reports one fixed device if a compatible USB device is attached. It then
 * schedules stop on a shared executor to run 1 ms later. stop reports completion and zeroes the
 * pointer, so a second stop reports nothing more.
 */
package com.belsavex.usbserial;

import android.content.Context;

import com.belsavex.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialDiscovery
{
	/**
	 * Static, so every instance shares one scheduler thread.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private Context mContext;
	private long m_nNativeDiscoveryPtr = 0;
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;

	public SerialDiscovery(Context context)
	{
		mContext = context;
	}

	public static SerialDiscovery create(Context context)
	{
		// Returns null when the app doesn't declare USB host or the USB service is missing, so
		// callers must check.
		return UsbSerialManager.isSerialAvailable(context) ? new SerialDiscovery(context) : null;
	}

	public boolean start(long nChoiceListPtr)
	{
		Logger.str("Serial discovery start");
		m_nNativeDiscoveryPtr = nChoiceListPtr;

		// fake discovery
		if (UsbSerialManager.getInstance(mContext).hasCompatibleDevice())
		{
			if (m_nNativeDiscoveryPtr != 0)
				onDeviceFound(m_nNativeDiscoveryPtr, "Accutorr 3 Serial", "tty1");
		}

		// Drops a timeout left from an earlier start before scheduling the new one.
		cancelTimeoutTask();
		m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
			public void run() {
				stop();
			}
		}, 1, TimeUnit.MILLISECONDS);

		return true;
	}

	public void stop()
	{
		Logger.str("Serial discovery stop");
		onDiscoveryFinished();
	}

	private void onDiscoveryFinished()
	{
		Logger.str("Serial discovery finished");
		cancelTimeoutTask();
		// With the pointer zeroed below, a repeated finish skips the native call.
		if (m_nNativeDiscoveryPtr != 0)
			onDiscoveryFinished(m_nNativeDiscoveryPtr);
		m_nNativeDiscoveryPtr = 0;
	}

	private synchronized void cancelTimeoutTask()
	{
		if (m_discoveryTimeoutTaskFuture != null)
		{
			m_discoveryTimeoutTaskFuture.cancel(false);
			m_discoveryTimeoutTaskFuture = null;
			executor.purge();
		}
	}

	public static native void onDiscoveryFinished(long nListenerPtr);
	public static native void onDeviceFound(long nListenerPtr, String name, String address);
}
