/*
 * Runs a classic Bluetooth device scan for native code and reports results through the two JNI
 * callbacks at the end. start() saves the native pointer, registers for discovery broadcasts and
 * asks BtMan to turn Bluetooth on. Once Bluetooth is on, discovery starts on a worker thread and a
 * 60-second timeout is armed, because the finish broadcast may never arrive. Found devices are
 * forwarded only while the pointer is non-zero. onDiscoveryFinished zeroes the pointer, so later
 * finish paths skip the native callback, and stop() tears the same state down early.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.belsavex.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BtDiscovery extends BroadcastReceiver
{
	/**
	 * Static, so one scheduler thread is shared by every instance to run discovery timeout tasks.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	// context
	private Context m_context;

	// received from native code in start(), set back to zero after use
	private long m_nNativeDiscoveryPtr = 0;

	/**
	 * Per-instance single thread, so the discovery-start tasks of this instance run one at a time
	 * and in order.
	 */
	private ExecutorService m_BtDiscoveryExecutor = Executors.newSingleThreadExecutor();

	// discovery timeout handling
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	/**
	 * Guards m_discoveryTimeoutTaskFuture between cancelTimeout and the timeout task itself, so
	 * only one of them acts on a given future.
	 */
	private final Object m_discoveryTimeoutTaskLock = new Object();
	// timeout for discovery
	// we sometimes don't get a finish callback because bluetooth can hang
	private final long DISCOVERY_TIMEOUT_TIME_SEC = 60;

	private BtDiscoveryErrorMonitor m_errorMonitor = new BtDiscoveryErrorMonitor();

	private BtMan.Listener m_btManListener = null;



	public BtDiscovery(Context context)
	{
		super();

		m_context = context;
	}


	public static BtDiscovery create(Context context)
	{
		return new BtDiscovery(context);
	}

	/**
	 * registers itself as an BroadcastReceiver
	 */
	public void registerListener()
	{
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		// From Android 13 on, the three-argument overload with an export flag is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			m_context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		else
			m_context.registerReceiver(this, filter);
	}

	/**
	 * start discovery
	 * @return <code>true</code> if OK, <code>false</code> otherwise
	 */
	public boolean start(final long nNativeDiscoveryPtr, final boolean bForceBluetoothReset)
	{
		Logger.str("BtDiscovery start");
		// Paired with unregisterBtActivity, which PerformStop and onDiscoveryFinished call.
		BtMan.registerBtActivity(this);

		registerListener(); // registers itself as an BroadcastReceiver notification system

		// With no adapter, the registrations made above are undone and false is returned before
		// the pointer is stored, so native code gets no callback.
		if (BluetoothAdapter.getDefaultAdapter() == null)
		{
			PerformStop();
			return false;
		}

		// only set after we know we can do this seamlessly
		m_nNativeDiscoveryPtr = nNativeDiscoveryPtr;

		// The listener is kept in a field so that PerformStop can unregister it if the scan stops
		// before BtMan calls back.
		m_btManListener = new BtMan.Listener()
		{
			public void onBluetoothTurnedOn()
			{
				BtMan.unregisterListener(this);

				m_BtDiscoveryExecutor.submit(new Runnable()
				{
					@Override
					public void run()
					{
						Logger.str("BtDiscovery: attempting to start discovery");

						final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
						boolean bDiscoveryStarted = false;
						// A zero pointer means stop or finish already ran while Bluetooth was
						// turning on. Discovery is then not started, and onDiscoveryFinished only
						// cleans up because the pointer is zero.
						if ((btAdapter != null) && (m_nNativeDiscoveryPtr != 0))
						{
							// Any scan already running is cancelled first, so this call starts a
							// fresh one.
							if (btAdapter.isDiscovering())
							{
								btAdapter.cancelDiscovery();
							}
							bDiscoveryStarted = btAdapter.startDiscovery();
						}
						if (!bDiscoveryStarted)
						{
							Logger.str("[E]BtDiscovery: failed to start discovery, btAdapter=" + btAdapter +
								", m_nNativeDiscoveryPtr=" + m_nNativeDiscoveryPtr);
							onDiscoveryFinished();
						}
						else
						{
							Logger.str("BtDiscovery: started");
							// Paired with m_errorMonitor.onDiscoveryFinished in onReceive; that
							// call is made only for the system finish broadcast, not for a stop or
							// a timeout.
							m_errorMonitor.onDiscoveryStart();
							// the following is a hack because sometimes the discovery finished
							// callback never arrives
							cancelTimeout();
							m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable()
							{
								@Override
								public void run()
								{
									synchronized (m_discoveryTimeoutTaskLock)
									{
										if (m_discoveryTimeoutTaskFuture != null)
										{
											m_discoveryTimeoutTaskFuture = null; // must be cleared before onDiscoveryFinished, which calls cancelTimeout
											final String errorMsg = "BtDiscovery: discovery timed out, aborting";
											Logger.str("[E]" + errorMsg);
											Logger.str("[E]" + "BtDiscovery: if you see this error frequently reset bluetooth");
											// The caller's flag chooses between BtMan's forced and
											// normal Bluetooth reset.
											if (bForceBluetoothReset)
											{
												BtMan.ForceResetBluetooth();
											}
											else
											{
												BtMan.ResetBluetooth();
											}
											// onDiscoveryFinished re-enters cancelTimeout while
											// this thread holds the same lock. Java monitors are
											// reentrant, and the future is already null, so the
											// call does nothing there.
											onDiscoveryFinished(); // TODO wrong thread??
										}
									}
								}
							}, DISCOVERY_TIMEOUT_TIME_SEC, TimeUnit.SECONDS);
						}
					}
				});
			}

			// If turning Bluetooth on times out or fails, the scan is torn down and reported
			// finished to native code, which clears the pointer.
			public void onTimeout()
			{
				Logger.str("BtDiscovery::BtMan.Listener.onTimeout()");
				BtMan.unregisterListener(this);
				PerformStop(); // TODO what about cancel ?
				onDiscoveryFinished(); // TODO this should probably never even run...
			}

			public void onError()
			{
				Logger.str("BtDiscovery::BtMan.Listener.onError()");
				BtMan.unregisterListener(this);
				PerformStop(); // TODO what about cancel ?
				onDiscoveryFinished(); // TODO this should probably never even run...
			}
		};
		BtMan.TurnBluetooth(true, false, m_btManListener);

		return true;
	}

	/**
	 * cancel(false) does not interrupt a timeout task that is already running; such a task finds
	 * the future nulled under the lock and skips its reset.
	 */
	private void cancelTimeout()
	{
		synchronized (m_discoveryTimeoutTaskLock)
		{
			if (m_discoveryTimeoutTaskFuture != null)
			{
				Logger.str("BtDiscovery: canceling timeout task, result = " + m_discoveryTimeoutTaskFuture.cancel(false));
				m_discoveryTimeoutTaskFuture = null;
				// necessary to make sure the task reference can be garbage collected
				// without this, the task stays in the executor's queue
				executor.purge();
			}
		}
	}

	/**
	 * stops discovery as soon as possible
	 */
	public void stop()
	{
		Logger.str("BtDiscovery stop");
		cancelTimeout();
		PerformStop();
		onDiscoveryFinished();
	}

	/**
	 * Undoes the registrations and any running scan, but leaves the pointer and the native
	 * callback to onDiscoveryFinished. stop() calls both.
	 */
	private void PerformStop()
	{
		Logger.str("BtDiscovery PerformStop()");

		BtMan.unregisterListener(m_btManListener);

		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isDiscovering())
			btAdapter.cancelDiscovery();

		try
		{
			if (m_context != null)
				m_context.unregisterReceiver(this);
		}
		catch (IllegalArgumentException e)
		{
			// Sink exception -- the receiver was not registered
		}
		catch (Exception e)
		{
			Logger.str("BT unregistering receiver exception: " + e.toString());
		}

		BtMan.unregisterBtActivity(this);
	}

	/*
	 * devices found are notified through this method
	 */
	private void onDeviceFound(BluetoothDevice btDevice, int nRssi)
	{
		if (btDevice == null)
		{
			Logger.str("BtDiscovery: BT device found: null (ERROR)");
		}
		else
		{
			final int type = btDevice.getType();
			// Label for the log only; the routing decision below uses the raw type.
			final String sTypeString =
				(type == BluetoothDevice.DEVICE_TYPE_CLASSIC) ? "DEVICE_TYPE_CLASSIC" :
				(type == BluetoothDevice.DEVICE_TYPE_DUAL) ? "DEVICE_TYPE_DUAL" :
				(type == BluetoothDevice.DEVICE_TYPE_LE) ? "DEVICE_TYPE_LE" : "DEVICE_TYPE_UNKNOWN";
			// Classic and dual-mode devices are forwarded; LE-only devices, and devices of unknown
			// type, are only logged.
			final boolean bRfclassic = ((type == BluetoothDevice.DEVICE_TYPE_CLASSIC) || (type == BluetoothDevice.DEVICE_TYPE_DUAL));
			final BluetoothClass cod = btDevice.getBluetoothClass();
			final String sCodAsString = (cod != null) ? cod.toString() : "null";
			Logger.str("BtDiscovery: BT device found: " + btDevice.getName() + "(" + btDevice.getAddress() + "), CoD: " + sCodAsString + "; rssi = " + nRssi + "; type = " + sTypeString);

			// The field is read once, so the check and the native call use the same value even if
			// another thread zeroes it in between.
			final long nNativeDiscoveryPtr = m_nNativeDiscoveryPtr;
			if (nNativeDiscoveryPtr != 0) /* only do it, if this is clear, otherwise the perform on stop can send a false positive */
			{
				if (bRfclassic)
				{
					onDeviceFound(nNativeDiscoveryPtr, btDevice.getName(), btDevice.getAddress(), nRssi);
				}
				else
				{
					Logger.str("BtDiscovery: BLE device found in Classic scan, ignoring");
				}
			}
		}
	}

	private void onDiscoveryFinished()
	{
		Logger.str("BtDiscovery finished");

		cancelTimeout();
		try
		{
			if (m_context != null)
				m_context.unregisterReceiver(this);
		}
		catch (Exception e)
		{
			Logger.str("BtDiscovery unregistering receiver exception: " + e.toString());
		}

		// Copy-then-zero: only a call that still finds a non-zero pointer reaches the native
		// callback, and later calls see zero and skip it.
		final long nNativeDiscoveryPtr = m_nNativeDiscoveryPtr;
		m_nNativeDiscoveryPtr = 0;

		BtMan.unregisterBtActivity(this);

		if (nNativeDiscoveryPtr != 0)
		{
			onDiscoveryFinished(nNativeDiscoveryPtr);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		Logger.str("BtDiscovery::onReceive action = \"" + action + "\"");

		if (BluetoothDevice.ACTION_FOUND.equals(action))
		{
			// RSSI defaults to 0 when the broadcast carries no RSSI extra.
			onDeviceFound(
				intent.getParcelableExtra(
					BluetoothDevice.EXTRA_DEVICE), intent.getShortExtra(
					BluetoothDevice.EXTRA_RSSI, (short) 0));
		}
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
		{
			// Only the finish broadcast from the system informs the error monitor; stop and
			// timeout paths skip it.
			m_errorMonitor.onDiscoveryFinished();
			onDiscoveryFinished();
		}
		else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
		{
			Logger.str("BtDiscovery: actually started");
		}
	}

	// JNI methods
	public static native void onDeviceFound(long nNativeDiscoveryPtr, String sDeviceName, String sDeviceAddress, int nRssi);
	/**
	 * Native finish callback, reached only through the private onDiscoveryFinished and only with a
	 * non-zero pointer.
	 */
	public static native void onDiscoveryFinished(long nNativeDiscoveryPtr);
}
