/*
 * Connects to a Bluetooth health (HDP) source device as a sink and relays its data to a native
 * listener identified by a pointer. connect asks for the health profile proxy; when it arrives a
 * sink app configuration is registered, and when this device's ACL connection broadcast reaches
 * onReceive a data channel is opened. The connected channel is reported to native onConnected; its
 * descriptor is kept for write and drained by a ReadThread that forwards each buffer to native
 * onRead. onDisconnected closes the channel, unregisters the configuration, closes the proxy,
 * notifies the listener and unregisters from BtMan.
 */
package com.dalnozo.hdp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.belsavex.bluetooth.BtMan;
import com.dalnozo.logger.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HDPTransport extends BroadcastReceiver {

	
	private Context mContext = null;

	private BluetoothAdapter m_bluetoothAdapter = null;
	/**
	 * Native listener pointer set by setListener; while it is 0, connect, disconnect and read
	 * events are logged but not forwarded.
	 */
	private long m_nListenerPtr = 0;
	
	private BluetoothDevice m_device = null;
	/**
	 * Set for the duration of disconnect so that a nested or concurrent call returns at once.
	 */
	private volatile boolean m_bDisconnecting = false;
	
	BluetoothHealth BtHealth=null;
    BluetoothHealthAppConfiguration mHealthAppConfig=null;	  
    private static final int HEALTH_PROFILE_SOURCE_DATA_TYPE=0x1007;
    /**
     * Non-zero only while a channel is connected; onDisconnected uses it to decide whether there
     * is a channel to close.
     */
    private int m_dChannelID=0;
    /**
     * Keeps connectChannel from sending a second request while one is pending; cleared by an ACL
     * connect or a connecting-to-disconnected channel change.
     */
    private boolean isConnecting = false;
    
    private ParcelFileDescriptor m_fileDescriptor = null;
    
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private HDPTransport(Context context) {
        mContext = context;

		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (m_bluetoothAdapter == null) {
			Logger.str("No BluetoothAdapter");
			return;
		}
	}
	
	/**
	 * isHDPAvailable always returns true, so this always builds an instance.
	 */
	public static HDPTransport create(Context context) {		
		if(isHDPAvailable()) {
	        return new HDPTransport(context);
		} else {
			return null;
		}
	}
	
	public void setListener(long listenerPtr) {
		m_nListenerPtr = listenerPtr;
	}
	
	public void connect(String address) {
		Logger.str("HDP connect to device:" + address);
		
		// Registered with BtMan before any check, and every failure path below goes through
		// onDisconnected, which unregisters it again.
		BtMan.registerBtActivity(this);

		if (m_bluetoothAdapter == null) {
			onDisconnected();
			return;
		}
		
		m_device = m_bluetoothAdapter.getRemoteDevice(address);
		if (m_device == null) {
			onDisconnected();
			return;
		}
		
		try {
			if (null != m_bluetoothAdapter){
				// Asynchronous: true only means the request was accepted, and the proxy arrives
				// later in profileListener.
				if (!m_bluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.HEALTH))
				{
					onDisconnected();
	                return;
				}
				Logger.str("HDP GetProxyCallback registered");
	        }
		} 
		catch(NullPointerException e) 
		{
			Logger.str(e.getMessage());
		}
	}
	
	public void disconnect() {
		if (m_bDisconnecting) {
			return;
		}

		if (m_device == null) {
			return;
		}
		
		m_bDisconnecting = true;
		Logger.str("HDP disconnect begin");
		
		// onDisconnected also notifies the native listener, so an explicit disconnect is reported
		// the same way as a failure.
		onDisconnected();

		Logger.str("HDP disconnect end");
		m_device = null;
		m_bDisconnecting = false;
	}

    public void write(byte[] data) {
    	
    	// Requires a connected channel, since m_fileDescriptor is only set in
    	// onHealthChannelStateChange; each write then blocks the caller for 100 ms after the bytes
    	// are sent.
    	FileOutputStream out = new FileOutputStream(m_fileDescriptor.getFileDescriptor());
        try  
        {  
            out.write(data);
            SystemClock.sleep(100);
        } catch (IOException e) {  
        	Logger.str("I/O Error");
        }      
    }

	private void onConnected() {
		Logger.str("HDP onConnected: listener = " + m_nListenerPtr);
		
		if (m_nListenerPtr == 0) {
			return;
		}
		
		this.onConnected(m_nListenerPtr);
	}

	private void onDisconnected() {
		Logger.str("HDP onDisconnected: listener = " + m_nListenerPtr);

		// The channel is closed while its configuration is still registered, before unregisterApp,
		// and BtHealth is closed and cleared so a repeated call skips this block.
		if(BtHealth != null) { 
			if(m_dChannelID != 0) {
				BtHealth.disconnectChannel(m_device, mHealthAppConfig, m_dChannelID);
				m_dChannelID=0;
			}
			unregisterApp();
			m_bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEALTH, BtHealth);
			BtHealth=null;
		}
		
		if (m_nListenerPtr != 0) {
			this.onDisconnected(m_nListenerPtr);
		}
		
		BtMan.unregisterBtActivity(this);
	}	
	
	private void onRead(byte[] data, int size) {
		Logger.str("HDP onRead: data = " + bytesToHex(data));

		if (m_nListenerPtr == 0) {
			return;
		}
		
		this.onRead(m_nListenerPtr, data, size);
	}
	
	BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only profile 3 is handled; the proxy is cast to BluetoothHealth and sink
            // configuration registration starts from here.
            if (profile == BluetoothProfile.HEALTH) {               
               BtHealth =(BluetoothHealth) proxy;                         
                registerApp(HEALTH_PROFILE_SOURCE_DATA_TYPE);               
            } 
            Logger.str("onServiceConnected to profile: " + profile);
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEALTH) {
            	
                onDisconnected();
            }
        }
    };
    
    private class ReadThread extends Thread {
        private ParcelFileDescriptor mFd;

        public ReadThread(ParcelFileDescriptor fd) {
            super("HDPReadThread");
            mFd = fd; 
        }

        @Override
        public void run(){
        	FileInputStream input = new FileInputStream(mFd.getFileDescriptor());
        	byte[] data = new byte[200];
        	
            try {
				// Each read fills at most 200 bytes and onRead receives the number read; the buffer
				// is zeroed afterwards. The loop ends at end of stream or on an I/O error, and then
				// the descriptor is closed.
				int nRead;
				while((nRead = input.read(data)) > -1) {
					onRead(data, nRead);
					for(int i = 0; i < data.length; i++) {
						data[i] = 0;
					}
				}
			} catch (IOException e) {
			}
            
            
            if (mFd != null) {
                try {
                    mFd.close();
                } catch (IOException e) {
                }
            }

        	Logger.str("HDP End of data");
        }
    }
    
    BluetoothHealthCallback mHealthCallback = new BluetoothHealthCallback() {
        public void onHealthAppConfigurationStatusChange(BluetoothHealthAppConfiguration config, int status) {
        	Logger.str("BluetoothHealthCallback::onHealthAppConfigurationStatusChange");
        	// A failed registration is retried at once with the same data type, and again on every
        	// further failure.
        	if(status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE){
                Logger.str("Fail");
                mHealthAppConfig=null;
                registerApp(HEALTH_PROFILE_SOURCE_DATA_TYPE);               
            }
			else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS) {
	            Logger.str("Success");
                mHealthAppConfig=config;
	        }
			else if ((status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE)||(status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS)) {
			    Logger.str("BluetoothHealthCallback::unregistration");
			}
        }
      
        public void onHealthChannelStateChange (BluetoothHealthAppConfiguration config, BluetoothDevice device, 
	                int prevState, int newState, ParcelFileDescriptor fd, int channelId) {
        	Logger.str("BluetoothHealthCallback::onHealthChannelStateChange");
        		        	
        	Logger.str(String.format("prevState\t%d ----------> newState\t%d",prevState,newState));
            if ((prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED)&&(newState == BluetoothHealth.STATE_CHANNEL_CONNECTED)) {
                // Only a channel for the configuration registered here is accepted; its descriptor
                // starts a new reader thread, the id is kept for a later disconnect and the listener
                // is told of the connection.
                if(config.equals(mHealthAppConfig)) {
                	m_fileDescriptor = fd;
                	(new ReadThread(m_fileDescriptor)).start();
                	
                    m_dChannelID=channelId;
                    onConnected();
                }
                else {
                	Logger.str("Wrong config");
                }
            }
            else if((prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING)&&(newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED)) {
            	Logger.str("disconnect in connecting");
	            isConnecting = false;
            }
            else if(newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED){
                if(config.equals(mHealthAppConfig)) {
                	Logger.str("channel destroyed");
                    m_dChannelID=0;
                }
                else {
                	Logger.str("Channel not destroyed");
                }
            }
        }
    };
    
    

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	Logger.str("BroadcastReceiver::onReceive : " + action);
        if (action == null) {
            return;
        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
        	Logger.str("ACL_CONNECTED");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // A channel is opened only for the device passed to connect and only after sink
            // registration succeeded; an ACL connection arriving before that is just logged.
            if((device != null)&&(m_device!=null)&&(mHealthAppConfig != null)&&(device.getAddress().equals(m_device.getAddress()))) {
            	Logger.str("Right device");
	            isConnecting = false;
	            connectChannel();
	        }
            else {
            	Logger.str("Wrong device or too fast connection");
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            Logger.str("ACL_DISCONNECTED");
        } 
    }
      
    private void registerApp(int dataType){    
        BtHealth.registerSinkAppConfiguration("SwissMed Mobile", dataType, mHealthCallback);
    }
    
    private void unregisterApp(){
        BtHealth.unregisterAppConfiguration(mHealthAppConfig);
    }
    
    private void connectChannel(){
    	Logger.str("connectChannel()");
        // Returns without action if connect has not run, the proxy is gone or a request is already
        // pending.
        if((m_device==null)||(BtHealth==null)||(isConnecting==true)) {
            return;
        }
        else {
        	Logger.str("device:" + m_device.getName());
            BtHealth.connectChannelToSource(m_device,mHealthAppConfig);
            isConnecting = true;
        }
    }
    
    private void disconnectChannel(BluetoothDevice device, int channelId){
    	Logger.str("disconnectChannel()");
        BtHealth.disconnectChannel(device, mHealthAppConfig, channelId);
    }

    /**
	 * Converts a byte array to an uppercase hex string.
	 * @param bytes - bytes to convert
	 * @return hex string, two characters per byte
	 */
    public static String bytesToHex(byte[] bytes) {
    	
        // Example: bytes {0x3A, 0xFF} give v = 58 and 255, mapped to '3','A' and 'F','F', so the
        // result is "3AFF"; the & 0xFF turns negative bytes into 0..255 before the nibble lookup.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    public static boolean isHDPAvailable() { 
    	return true;
    } 

    private native static void onConnected(long listenerPtr);
    private native static void onDisconnected(long listenerPtr);
    private native static void onRead(long listenerPtr, byte[] data, int size);
}
