/*
 * Provides the acceptor that listens on an insecure RFCOMM socket advertised under a service name
 * with BtRCTransport's UUID. It returns null if creation throws IOException or yields null.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.belsavex.logger.Logger;

import java.io.IOException;

class NamedAcceptor extends Acceptor {

	private final String m_serviceName;

	NamedAcceptor(BtServer owner, String serviceName) {
		super(owner);
		m_serviceName = serviceName;
		setName("NamedAcceptorThread_" + serviceName);
	}

	@Override
	protected BluetoothServerSocket initSocket(BluetoothAdapter adapter) {
		Logger.str("NamedAcceptor::initSocket()");
		BluetoothServerSocket tmp = null;
		
		try {
			Logger.str("NamedAcceptor::initSocket(): trying to create server socket " + m_serviceName);
			// The insecure variant does not require an authenticated link key from connecting
			// devices.
			tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(m_serviceName, BtRCTransport.RFCOMM_UUID);
			if (tmp != null) {
				Logger.str("NamedAcceptor::initSocket(): server socket create succeeded: " + tmp);
			} else {
				Logger.str("[E]NamedAcceptor::initSocket(): server socket create failed (returned null)");
			}
		} catch (IOException e) {
			Logger.str("[E]NamedAcceptor::initSocket() failed, exception " + e.getMessage());
			// Both failure paths hand null back to the caller.
			return null;
		}
		return tmp;
	}
}
