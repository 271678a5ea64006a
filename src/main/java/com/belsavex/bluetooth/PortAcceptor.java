package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.belsavex.logger.Logger;

import java.lang.reflect.Method;

class PortAcceptor extends Acceptor {

	private final int m_nPort;

	//A server socket is listening for connections on a particular port
	PortAcceptor(BtServer owner, int nPort) {
		super(owner);
		m_nPort = nPort;
		setName("PortAcceptorThread_" + Integer.toString(nPort));	
	}

	@Override
	protected BluetoothServerSocket initSocket(BluetoothAdapter adapter) {
		try {
			//listenUsingInsecureRfcommOn is a hidden API, so call it by reflection
			Logger.str("PortAcceptor::initSocket(): calling listenUsingInsecureRfcommOn via reflection");
			Method listenUsingInsecureRfcommOn = adapter.getClass().getDeclaredMethod("listenUsingInsecureRfcommOn", new Class[] { int.class });
			return (BluetoothServerSocket)listenUsingInsecureRfcommOn.invoke(adapter, m_nPort);
		} catch (Exception e) {
			Logger.str("[E]Failed to create socket at port " + Integer.toString(m_nPort) + ", exception: " + e.getMessage());
			return null;
		}
	}
}
