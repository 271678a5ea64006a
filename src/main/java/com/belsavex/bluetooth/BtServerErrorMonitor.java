/*
 * Detects repeated failed incoming connections. A device's link comes up, and native code
 * recognizes it as an expected incoming peer, but it disconnects before BtServer reports a
 * connection for it. After five such failures the monitor clears its state and asks BtMan to
 * restart the server. Broadcasts add addresses on ACL connect and count them on ACL disconnect,
 * while OnIncomingConnection removes them on success.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belsavex.logger.Logger;

import java.util.HashMap;

public class BtServerErrorMonitor extends BroadcastReceiver {
	
	private Context m_context = null;
	/**
	 * Successful connections do not lower this count; it goes back to zero only when the threshold
	 * is reached.
	 */
	private int m_nFails = 0;
	/**
	 * Addresses whose link is up but whose connection has not been reported yet. Only the presence
	 * of a key matters.
	 */
	private HashMap<String, Boolean> m_incomingConnectionAttempts = new HashMap<String, Boolean>();
	
	private static final int FAIL_ATTEMPTS_MAX_NUMBER = 5;
	
	BtServerErrorMonitor(Context context) {
		Logger.str("BtServerErrorMonitor::BtServerErrorMonitor()");
		m_context = context;
		final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// The application context is used so that the unregister call in terminate() matches this
		// registration.
		context.getApplicationContext().registerReceiver(this, intentFilter);
	}
	
	public void terminate() {
		if (m_context!=null)
			m_context.getApplicationContext().unregisterReceiver(this);
		// Nulled so that a second terminate() does not unregister again, which would throw
		// IllegalArgumentException.
		m_context = null;
	}
	
	void OnIncomingConnection(String sAddr) {
		Logger.str("BtServerErrorMonitor::OnIncomingConnection");
		m_incomingConnectionAttempts.remove(sAddr);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_CONNECTED");

			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			boolean bIsKnownIncoming = IsKnownIncoming(btDevice.getAddress());
			Logger.str("Device is known incoming ? " + bIsKnownIncoming);
			
			if (bIsKnownIncoming)
				m_incomingConnectionAttempts.put(btDevice.getAddress(), true);
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_DISCONNECTED");

			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// For example, a known device that connects and then disconnects before OnConnection
			// counts as failure 1. The fifth such failure triggers ResetMonitor().
			if (m_incomingConnectionAttempts.containsKey(btDevice.getAddress())) {
				IncreaseAndCheckFailsNumber();
				m_incomingConnectionAttempts.remove(btDevice.getAddress());
			}
		}
	}
	
	private void IncreaseAndCheckFailsNumber() {
		m_nFails++;
		Logger.str("BtServerErrorMonitor::IncreaseAndCheckFailsNumber(" + m_nFails + ")");
		if (m_nFails >= FAIL_ATTEMPTS_MAX_NUMBER) {
			ResetMonitor();
		}
	}
	
	private void ResetMonitor() {
		Logger.str("BtServerErrorMonitor::resetMonitor()");
		m_incomingConnectionAttempts.clear();
		m_nFails = 0;

		BtMan.RestartServer();
	}
	
	private native boolean IsKnownIncoming(String sAddr);
}
