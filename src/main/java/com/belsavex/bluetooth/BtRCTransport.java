/*
 * Drives one Bluetooth RFCOMM link on behalf of a native listener whose handle comes through
 * setListener. pair, connect and unregister first ask BtMan to turn Bluetooth on, and the BtMan
 * listener then starts a ConnectorThread or unbonds the device. attach instead adopts a socket
 * that is already open. ConnectorThread bonds, tries several socket variants, reports onConnected,
 * then loops reading and forwards each chunk to native code. The volatile flags m_bStopPairing and
 * m_bDisconnecting are polled across threads to cancel work, and m_lockObject serializes socket
 * creation, attach and cleanup. Every outcome is reported through the static native callbacks at
 * the end.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BtRCTransport {

	/**
	 * Milliseconds doPair waits for BOND_BONDED after createBond.
	 */
	static final int N_BOND_TIMEOUT = 40000;
	/**
	 * Milliseconds unPair waits for BOND_NONE after removeBond.
	 */
	static final int N_UNPAIR_TIMEOUT = 15000;

	/**
	 * The standard Serial Port Profile service UUID, tried first by tryConnect.
	 */
	static final UUID RFCOMM_UUID =
			UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Tried only when the device lists this UUID among its cached services.
	 */
	static final UUID MFI_UUID =
			UUID.fromString("00000000-deca-fade-deca-deafdecacaff");
	
	private volatile BluetoothSocket m_socket = null;
	private volatile InputStream m_inStream = null;
	private volatile OutputStream m_outStream = null;
	private volatile boolean m_bDisconnecting = false;
	/**
	 * Opaque native handle passed back to every callback; 0 suppresses all callbacks except
	 * onUnpair.
	 */
	private volatile long m_nListenerPtr = 0;
	/**
	 * Set by stopPairing and polled by the bond, unbond and connect loops; pair, connect and
	 * attach clear it, and ConnectorThread.run clears it after each attempt.
	 */
	private volatile boolean m_bStopPairing = false;
	private volatile Context m_context = null;
	/**
	 * Read by the BtMan listeners only once Bluetooth is on, so a later pair, connect or
	 * unregister call replaces the address an earlier pending one will use.
	 */
	private volatile String m_strTargetAddress = null;

	/**
	 * Kept so that disconnect can unregister the pending listener if Bluetooth has not come on
	 * yet.
	 */
	private BtMan.Listener m_btManListener = null;
	private final Object m_lockObject = new Object(); // used to guard m_socket and m_inStream/m_outStream

	
	private BtRCTransport(Context context) {
		m_context = context;
	}
	public static BtRCTransport create(Context context) {
		return new BtRCTransport(context);
	}
	public void setListener(long nListenerPtr) {
		m_nListenerPtr = nListenerPtr;
	}
	

	
	/**
	 * Pair-only flow: the ConnectorThread is built with bPairOnly true, so an existing bond is
	 * removed first and the result goes to onPairResult without any connection.
	 */
	public void pair(String strAddress) {
		Logger.str("BT pair, address = "+strAddress);
		m_bStopPairing = false;
		m_strTargetAddress = strAddress;

		BtMan.registerBtActivity(this);
		m_btManListener = new BtMan.Listener() {
			@Override
			public void onBluetoothTurnedOn() {
				Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
				BtMan.unregisterListener(this);
				if (BluetoothAdapter.getDefaultAdapter() != null)
					new ConnectorThread(m_strTargetAddress, true).start();
			}

			@Override
			public void onTimeout() {
				Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
				BtMan.unregisterListener(this);
				onPairResult(Utils.TransportOperationResult.BLUETOOTH_OPERATION_TIMEOUT);
			}

			@Override
			public void onError() {
				Logger.str("BtRCTransport::BtMan.Listener::onError()");
				BtMan.unregisterListener(this);
				onPairResult(Utils.TransportOperationResult.BLUETOOTH_OPERATION_ERROR);
			}
		};
		BtMan.TurnBluetooth(true, false, m_btManListener);

	}
	/**
	 * Unlike pair and connect, this never registers BT activity; onUnpair reports to the listener
	 * in all three BtMan outcomes, whether or not the unbond was attempted.
	 */
	public void unregister(String strAddress) {
		Logger.str("BtRCtransport::unregister()");
		m_strTargetAddress = strAddress;

		BtMan.TurnBluetooth(true, false, new BtMan.Listener() {
			@Override
			public void onBluetoothTurnedOn() {
				Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
				BtMan.unregisterListener(this);
				BtMan.UnpairDevice(m_strTargetAddress);
				onUnpair();
			}

			@Override
			public void onTimeout() {
				Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
				BtMan.unregisterListener(this);
				onUnpair();
			}

			@Override
			public void onError() {
				Logger.str("BtRCTransport::BtMan.Listener::onError()");
				BtMan.unregisterListener(this);
				onUnpair();
			}
		});
	}
	/**
	 * Nothing is interrupted; the flag is seen by the loops within one 50 ms poll, or by doConnect
	 * before it opens its next socket.
	 */
	public void stopPairing() {
		Logger.str("BT stop pairing");
		m_bStopPairing = true;
	}
	
	/**
	 * Bonds without removing an existing bond, then runs tryConnect; failures end in disconnect
	 * with CONNECT_ERROR.
	 */
	public void connect(String strAddress) {
		Logger.str("BT connect, address = "+strAddress);
		m_bStopPairing = false;
		m_strTargetAddress = strAddress;

		BtMan.registerBtActivity(this);
		m_btManListener = new BtMan.Listener() {
			@Override
			public void onBluetoothTurnedOn() {
				Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
				BtMan.unregisterListener(this);
				if (BluetoothAdapter.getDefaultAdapter() != null)
					new ConnectorThread(m_strTargetAddress, false).start();
			}

			@Override
			public void onTimeout() {
				Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
				BtMan.unregisterListener(this);
				onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_TIMEOUT);
			}

			@Override
			public void onError() {
				Logger.str("BtRCTransport::BtMan.Listener::onError()");
				BtMan.unregisterListener(this);
				onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_ERROR);
			}
		};
		BtMan.TurnBluetooth(true, false, m_btManListener);
	}

	/**
	 * Adopts an incoming socket: the ConnectorThread gets a null address, so it skips pairing and
	 * goes straight to onConnected and the read loop. If the streams cannot be obtained, the
	 * exception is only logged.
	 */
	public void attach(BluetoothSocket s) {
		synchronized (m_lockObject) {
			BluetoothDevice remoteDevice = (s != null) ? s.getRemoteDevice() : null;
			Logger.str("BT attach, address = " + ((remoteDevice != null) ? remoteDevice.getAddress() : "NULL"));
			m_socket = s;
			m_bStopPairing = false;
			if (m_socket != null) {
				try {
					m_inStream = m_socket.getInputStream();
					m_outStream = m_socket.getOutputStream();
				} catch (Exception e) {
					Logger.str("[E]BT no streams");
				}
			}
			BtMan.registerBtActivity(this);
			new ConnectorThread(null, false).start();
		}
	}

	public void disconnect(boolean notify) {
		disconnect(notify, Utils.TransportOperationResult.OK);
	}

	/**
	 * The socket is closed before the lock is taken, so a blocked read in ConnectorThread fails;
	 * its exception path sees m_bDisconnecting and only calls cleanup instead of disconnecting
	 * again.
	 */
	private void disconnect(boolean notify, Utils.TransportOperationResult result) {
		if (m_bDisconnecting)
			return;

		m_bDisconnecting = true;

		Logger.str("BT disconnect begin");
		try {
			if (m_socket != null) {
				Logger.str("BT before closing socket");
				m_socket.close();
				Logger.str("BT after closing socket");
				// cleanup will happen in the following call
			}
		}
		catch (Exception e) {
			Logger.str("BT cleanup socket exception: " + e.toString());
		}
		synchronized (m_lockObject) {
			BtMan.unregisterListener(m_btManListener);
			cleanup();
			Logger.str("BT disconnect end");
			onDisconnected(notify, result);
			// The flag is cleared only after the listener has been told, so nested disconnect
			// calls made during onDisconnected return at once.
			m_bDisconnecting = false;
		}
	}
	
	/**
	 * Silently drops data when no stream is open; each write is followed by a 100 ms sleep on the
	 * calling thread, which paces consecutive writes.
	 */
	public void write(byte [] what) {
		if (what == null)
			return;
		try {
			if (m_outStream != null) {
				m_outStream.write(what);
				SystemClock.sleep(100);
			}
		}
		catch (Exception e) {
			Logger.str("[E]BT write exception: " + e.toString());
		}
	}
	
	private void onPairResult(Utils.TransportOperationResult result) {
		if (m_nListenerPtr != 0)
			onPairResult(m_nListenerPtr, result.ordinal());
	}
	private void onConnected() {
		if (m_nListenerPtr != 0)
			onConnected(m_nListenerPtr);
	}
	/**
	 * The native listener is called only when bCallListener is true, but BT activity is always
	 * unregistered.
	 */
	private void onDisconnected(boolean bCallListener, Utils.TransportOperationResult confirmResult) {
		if (m_nListenerPtr != 0)
			if (bCallListener)
				onDisconnected(m_nListenerPtr, confirmResult.ordinal(), "");
		BtMan.unregisterBtActivity(this);
	}
	private void onUnpair() {
		onUnpair(m_nListenerPtr);
		BtMan.unregisterBtActivity(this);
	}
	/**
	 * The same 128-byte buffer is reused for every read, so only the first nReaded bytes are
	 * current.
	 */
	private void onRead(byte [] challenge, int nReaded) {
		if (m_nListenerPtr != 0)
			onRead(m_nListenerPtr, challenge, nReaded);
	}
	
	/**
	 * Drops the references without closing anything; disconnect closes the socket first.
	 */
	private void cleanup() {
		synchronized (m_lockObject) {
			m_socket = null;
			m_inStream = null;
			m_outStream = null;
		}
	}
	
	/**
	 * A null or empty address means the socket came from attach, and the thread name then ends in
	 * "Incoming".
	 */
	class ConnectorThread extends Thread {
		private final String m_strAddress;
		private final boolean m_bPairOnly;
		public ConnectorThread(String strAddress, boolean bPairOnly) {
			super("ConnectorThread_" + ((strAddress != null) ? strAddress : "Incoming"));
			m_strAddress = strAddress;
			m_bPairOnly = bPairOnly;
		}
		
		/**
		 * Calls the hidden removeBond through reflection and then polls the bond state every 50
		 * ms. It returns false on cancel or after N_UNPAIR_TIMEOUT, and true once the state is
		 * BOND_NONE.
		 */
		private boolean unPair(BluetoothDevice device) {
			if (device == null)
				return false;
			
			if (m_bStopPairing)
				return false;

			Logger.str("BTRCTransport::unPair: invoking removeBond, address = "+device.getAddress());
			long nStart = System.currentTimeMillis();

			try {
			    Method removeBond = device.getClass().getMethod("removeBond", (Class[])null);
			    removeBond.invoke(device, (Object[])null);
			}
			catch (Exception e) {
				Logger.str("BTRCTransport::unPair: remove bond exception, address = "+device.getAddress()+": " + e.toString());
			}

			while (device.getBondState() != BluetoothDevice.BOND_NONE) {
				if (m_bStopPairing) {
					Logger.str("BTRCTransport::unPair: pairing cancelled, stop waiting for unPair");
					return false;
				}
				if (System.currentTimeMillis() > nStart + N_UNPAIR_TIMEOUT) {
					Logger.str("BTRCTransport::unPair: timeout");
					return false;
				}
				SystemClock.sleep(50);
			}
			Logger.str("BTRCTransport::unPair: ok");
			return true;
		}
		/**
		 * createBond is called even when the device is already bonded; its exception is only
		 * logged, and the loop then exits at once because the state is already BOND_BONDED.
		 */
		private boolean doPair(BluetoothDevice device, boolean bUnpairFirst) {
			if (device == null)
				return false;
			
			if (m_bStopPairing)
				return false;

			if (bUnpairFirst && device.getBondState() != BluetoothDevice.BOND_NONE) {
				Logger.str("BTRCTransport::doPair: going to unpair device, address = "+device.getAddress());
				if (!unPair(device)) {
					Logger.str("[E]BTRCTransport::doPair: unpair failed, exiting, address = "+device.getAddress());
					return false;
				}
			}

			Logger.str("BT before bond loop, address = "+device.getAddress());
			long nStart = System.currentTimeMillis();
			try {
				device.createBond();
			}
			catch (Exception be) {
				Logger.str("[E]BT create bond exception, address = "+device.getAddress()+": " + be.toString());
			}
			while (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				if (m_bStopPairing) {
					try {
					    // Cancelling also aborts the system bonding through the hidden
					    // cancelBondProcess, so the device does not stay half-bonded.
					    Method cancelBondProcess = device.getClass().getMethod("cancelBondProcess", (Class[])null);
					    cancelBondProcess.invoke(device, (Object[])null);
					}
					catch (Exception e) {
						Logger.str("BT cancel bond exception: " + e.toString());
					}
					Logger.str("BT bond cancelled");
					return false;
				}
				if (System.currentTimeMillis() > nStart + N_BOND_TIMEOUT) {
					Logger.str("BT bond timeout");
					return false;
				}
				SystemClock.sleep(50);
			}
			Logger.str("BT bond ok");
			return true;
		}

		/**
		 * Uses the device's cached UUID list; a null list counts as not found.
		 */
		private boolean hasGuid(BluetoothDevice device, UUID uid) {
			ParcelUuid parcels[] = device.getUuids();
			if (parcels == null)
				return false;
			for (ParcelUuid parcel : parcels) {
				if (uid.equals(parcel.getUuid())) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Attempts stop at the first success, in this order: insecure RFCOMM, secure RFCOMM, then
		 * insecure and secure on MFI_UUID if the device lists it. That is at most four connect
		 * attempts.
		 */
		private boolean tryConnect(BluetoothDevice device) {
			if (!doConnect(device, false, RFCOMM_UUID)) {
				if (!doConnect(device, true, RFCOMM_UUID)) {
					if (!hasGuid(device, MFI_UUID) || (!doConnect(device, false, MFI_UUID) && !doConnect(device, true, MFI_UUID)))
						return false;
				}
			}
			return true;
		}
		private boolean doConnect(BluetoothDevice device, boolean bSecure, UUID uid) {
			// The lock is held through the blocking connect, so attach, cleanup and disconnect's
			// locked section wait until this attempt ends.
			synchronized (m_lockObject) {
				Logger.str("doConnect, secure: " + bSecure + ", uuid: " + uid + ", address = "+ ((device != null) ? device.getAddress() : "NULL"));
				// Checked once per attempt, so a stop or disconnect request skips any remaining
				// variants in tryConnect.
				if (device != null && !m_bStopPairing && !m_bDisconnecting) {
					try {
						m_socket = bSecure ? device.createRfcommSocketToServiceRecord(uid) : device.createInsecureRfcommSocketToServiceRecord(uid);
					} catch (Exception e) {
						Logger.str("BT create socket exception (secure = " + bSecure + ", address = " + device.getAddress() + "): " + e.toString());
					}
					if (m_socket == null)
						return false;

					try {
						m_socket.connect();
					} catch (Exception e) {
						Logger.str("BT connect exception, address = " + device.getAddress() + ": " + e.toString());
						try {
							if (m_socket != null) {
								// socket still maybe valid
								m_socket.close();
								m_socket = null;
							}
						} catch (Exception e2) {
							Logger.str("BT connect secondary exception on close attempt: " + e2.toString());
						}
						return false;
					}
					if (m_socket == null)
						return false;

					// A socket that connects but yields no streams is closed, and the attempt
					// counts as failed.
					try {
						m_inStream = m_socket.getInputStream();
						m_outStream = m_socket.getOutputStream();
					} catch (Exception e) {
						Logger.str("BT no streams: " + e.toString());
						try {
							// we don't need this socket anymore
							m_socket.close();
						} catch (Exception e2) {
							Logger.str("BT no streams secondary exception on close attempt: " + e2.toString());
						}
						return false;
					}
					return true;
				}
			}
			return false;
		}
		
		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				Logger.str("[E]BT no adapter");
				disconnect(true, Utils.TransportOperationResult.ERROR);
				return;
			}
			
			// An address is present only for pair and connect; the attach path skips straight to
			// onConnected.
			String strAddress = m_strAddress;
			if (strAddress != null && !strAddress.equals("") ) {
				BluetoothDevice device = adapter.getRemoteDevice(strAddress);
				boolean bPairAndConnect = false;

				if (!m_bStopPairing) {
					// Opens the window in which BtPinRequestReceiver auto-confirms pairing for
					// this device; it is closed as soon as doPair returns.
					BtPinRequestReceiver.m_strBondingAddress = device.getAddress();
					boolean bPair = doPair(device, m_bPairOnly);
					BtPinRequestReceiver.m_strBondingAddress = null;
					if (!bPair)
						bPairAndConnect = false;
					else if (m_bPairOnly)
						bPairAndConnect = true;
					else
						bPairAndConnect = tryConnect(device);
							
					Logger.str("Connection attempt result, address = "+strAddress+": " + bPairAndConnect);

					// A failed attempt waits 500 ms before the result is reported.
					if (!bPairAndConnect)
						SystemClock.sleep(500);
				}
				// Cleared whether or not the attempt ran, so the next operation does not start
				// already cancelled.
				m_bStopPairing = false;

				if (m_bPairOnly) {
					onPairResult(bPairAndConnect ? Utils.TransportOperationResult.OK : Utils.TransportOperationResult.ERROR);
					return; // done pairing, exit thread
				}
				else if (!bPairAndConnect) {
					disconnect(true, Utils.TransportOperationResult.CONNECT_ERROR);
					return;
				}
			}
			
			onConnected();

			// Each read delivers at most 128 bytes; a 300-byte message, for example, reaches
			// native code in at least three onRead calls.
			byte [] challenge = new byte[128];
			while (m_socket != null && m_inStream != null) {
				try {
					int nReaded = m_inStream.read(challenge);
					if (nReaded > 0) {
						onRead(challenge, nReaded);
					}
				}
				catch (Exception e) {
					// During a requested disconnect the exception is expected, so only references
					// are cleared and disconnect is not entered again.
					if (!m_bDisconnecting) {
						Logger.str("BT read exception, address = "+strAddress+": " + e.toString());
						disconnect(true, Utils.TransportOperationResult.ERROR);
					}
					else {
						cleanup();
					}
					return;
				}
			}

			// The loop also ends when another thread's cleanup nulls the socket or stream;
			// disconnect(false) then tidies up without telling the listener.
			if (!m_bDisconnecting) {
				Logger.str("ConnectorThread ended, cleaning up");
				disconnect(false);
			}
		}
	}

	private static native void onPairResult(long nListenerPtr, int nResult);
	private static native void onConnected(long nListenerPtr);
	private static native void onDisconnected(long nListenerPtr, int nResult, String error);
	private static native void onRead(long nListenerPtr, byte[] buffer, int nSize);
	private static native void onUnpair(long nListenerPtr);
}
