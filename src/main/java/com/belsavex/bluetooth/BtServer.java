/*
 * Runs one Bluetooth server per process that waits for Bluetooth to be on and then starts the
 * acceptors, which hand accepted sockets to native code. create() builds the instance, and its
 * constructor asks BtMan to turn Bluetooth on. A successful callback runs initialize() on a
 * single-thread executor, then registers for scan-mode changes so the last discoverability request
 * can be replayed. Connections come in through the static OnConnection, which informs the error
 * monitor before calling native code. terminate() tears down BtMan registration, acceptors,
 * receiver and error monitor in that order.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belsavex.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * BtServer:
 * Accepts incoming Bluetooth connections and passes them to native code
 *
 * Contains 2 types of acceptor threads:
 * 	One "Named" Acceptor thread (with a name and UUID)
 * 	Many Port Acceptor threads (with no name or UUID), kept in a List
 */
public class BtServer extends BroadcastReceiver {
	
	/**
	 * Set only by create() and cleared by terminate(), so getInstance() returns null before
	 * create() and after terminate().
	 */
	private static BtServer instance;
	
	private NamedAcceptor namedAcceptor;
	private ArrayList<Acceptor> portAcceptors = new ArrayList<Acceptor>();
	/**
	 * The last requested discoverability, which onReceive replays on every scan-mode change.
	 */
	private boolean m_bDiscoverable = false;
	/**
	 * Keeps the scan-mode receiver from being registered or unregistered twice; it is set on the
	 * executor thread and cleared in stop().
	 */
	private boolean m_bRegisteredAsReceiver = false;
	
	private ExecutorService m_BTExecutor	= null;
	/**
	 * Kept so stop() can unregister the listener if Bluetooth never reported a result.
	 */
	private BtMan.Listener m_btManListener = null;
	
	private static final String NAME = "PWAccessP";
	
	private final Context m_context;
	private BtServerErrorMonitor m_errorMonitor = null;
	/**
	 * Passed as EXTRA_DISCOVERABLE_DURATION, which is in seconds.
	 */
	private final int DISCOVERABLE_DURATION = 300;
	
	private BtServer(Context context) {
		Logger.str("BtServer::BtServer()");
		
		m_BTExecutor = Executors.newSingleThreadExecutor();
		m_context = context;
		m_errorMonitor = new BtServerErrorMonitor(context);
		
		if (m_context != null) {
			Logger.str("BtServer:register BtMan receiver");
			final BroadcastReceiver	server = this;
			// The listener is stored in m_btManListener inside the call so stop() can later
			// unregister it.
			BtMan.TurnBluetooth(true, false, m_btManListener = new BtMan.Listener() {
				
				@Override
				public void onBluetoothTurnedOn() {
					Logger.str("BtRCServer::BtMan.Listener::onBluetoothTurnedOn()");
					// Each callback unregisters its own listener, so only the first result is
					// acted on.
					BtMan.unregisterListener(this);
					
					// initialize() runs on the executor, not on the thread that delivers the
					// callback.
					m_BTExecutor.submit(new Runnable() {
						
						@Override
						public void run() {
							Logger.str("BtRCServer::BtMan.Listener::onBluetoothTurnedOn() initialize server");
							initialize();
							if (null != m_context && !m_bRegisteredAsReceiver) {
								Logger.str("BtRCServer::register receiver");
								m_bRegisteredAsReceiver = true;
								m_context.registerReceiver(server, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
							}
						}
					});
				}

				@Override
				public void onTimeout() {
					Logger.str("BtRCServer::BtMan.Listener::onTimeout()");
					BtMan.unregisterListener(this);
					// A timeout or error while turning Bluetooth on reaches native code the same
					// way as a failed incoming connection.
					BtServer.onIncomingConnectionError();
				}

				@Override
				public void onError() {
					Logger.str("BtRCServer::BtMan.Listener::onError()");
					BtMan.unregisterListener(this);
					BtServer.onIncomingConnectionError();
				}
			});
		}
	}
	
	public static BtServer getInstance() {
		return instance;
	}
	
	public static void create(Context context) {
		Logger.str("BtServer.create");
		// Later calls are ignored, including calls with a different context.
		if (instance == null) {
			instance = new BtServer(context);
			BtMan.registerBtActivity(instance);
		}
	}
	
	public static void terminate() {
		Logger.str("BtServer.terminate");
		if (instance != null) {
			BtMan.unregisterBtActivity(instance);
			instance.stop();
			instance.m_errorMonitor.terminate();
		}
		// Cleared even when no instance existed, so terminate() can be called more than once.
		instance = null;
	}
	
	public static void setDiscoverable(boolean bDiscoverable) {
		if (null != instance)
			instance.doSetDiscoverable(bDiscoverable);
	}
	
	private void doSetDiscoverable(boolean bDiscoverable) {
		m_bDiscoverable = bDiscoverable;
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter == null)
			return;
		
		Logger.str("BT scan mode is " + adapter.getScanMode() + ", setDiscoverable(" + bDiscoverable + ")");
		// Passing false only records the flag and does not end discoverability. Passing true
		// starts the system request only when the adapter is not already connectable and
		// discoverable.
		if (m_context!=null && bDiscoverable && (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)) {
			Logger.str("BT making discoverable");
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
			// This flag is needed because the activity is started from the application context,
			// not from an activity.
			discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_context.getApplicationContext().startActivity(discoverableIntent);
		}
	}
	
	private void stop() {
		Logger.str("BtServer.stop");
		BtMan.unregisterListener(m_btManListener);
		m_BTExecutor.shutdown();
		if (namedAcceptor != null) {
			namedAcceptor.terminate();
			namedAcceptor = null;
		}

		synchronized (portAcceptors) {
			// The list is swapped for a new one before its acceptors are terminated.
			// notifyTerminate calls made during the loop then search the new list, not the one
			// being iterated.
			ArrayList<Acceptor> pa = portAcceptors;
			portAcceptors = new ArrayList<Acceptor>();
			for (Acceptor acceptor : pa) {
				acceptor.terminate();
			}
			pa.clear();

            if (null != m_context && m_bRegisteredAsReceiver) {
				Logger.str("BtServer:unregister receiver");
				m_bRegisteredAsReceiver = false;
				m_context.unregisterReceiver(BtServer.this);
			}
		}
	}
	
	public void initialize() {
		Logger.str("BtServer::initialize()");

		// The named acceptor is created only once. Later calls reuse it and only add port
		// acceptors.
		if (namedAcceptor==null) {
			namedAcceptor = new NamedAcceptor(this, NAME);
			namedAcceptor.init();
			namedAcceptor.start();
		}
		int nNamedPort = namedAcceptor.getPort();
		
		int[] portarray = BtMan.getPorts();
		Logger.str(String.format("named port = %d, config ports = %s", nNamedPort, Arrays.toString(portarray)));
		synchronized (portAcceptors) {
			for (int nPort : portarray) {
				// For example, with a named port of 5 and configured ports {NO_PORT, 5, 7}, only
				// one PortAcceptor is created, on port 7.
				if (nPort==BtMan.NO_PORT || nPort==nNamedPort)
					continue;
				Acceptor acceptor = new PortAcceptor(this, nPort);
				acceptor.init();
				acceptor.start();
				portAcceptors.add(acceptor);
			}
		}
	}
	
	// called by Acceptors when they need to get terminated
	synchronized void notifyTerminate(Acceptor acceptor) {
		Logger.str("BtServer::notifyTerminate()");
		// The named reference is cleared only when it is the same object. An acceptor missing from
		// the list is simply ignored.
		if (namedAcceptor == acceptor) {
			namedAcceptor = null;
		}
		synchronized(portAcceptors){
			if(portAcceptors.contains(acceptor)){
				portAcceptors.remove(acceptor);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// If the scan mode drops out of discoverable, for example when the 300-second period ends,
		// this issues the request again while m_bDiscoverable is true.
		if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(intent.getAction())) 
			setDiscoverable(m_bDiscoverable);		
	}

	public static void OnConnectionError() {
		Logger.str("BtServer::OnConnectionError()");

		// notify native code of BT connection failure
		onIncomingConnectionError();
	}
	
	public static boolean OnConnection(BluetoothSocket socket, String sHost, String sConnName) {
		Logger.str("BtServer::OnConnection()");
		
		// inform the error monitor
		if (instance!=null && instance.m_errorMonitor!=null)
			instance.m_errorMonitor.OnIncomingConnection(sConnName);
		
		// The monitor is told first, with sConnName as the key. That key is matched against device
		// addresses from ACL broadcasts.
		return onIncomingConnection(socket, sHost, sConnName);
	}

	static native boolean onIncomingConnection(BluetoothSocket socket, String sHost, String sConnName);

	static native void onIncomingConnectionError();

}
