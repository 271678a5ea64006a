package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.belsavex.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Central class, responsible for managing Bluetooth state.
 */
public class BtMan {
	// Public definitions begin
	public static abstract class Listener {
		public void onBluetoothTurnedOn() {}			
		public void onBluetoothTurnedOff() {}	
		public void onError() {}	
		public void onTimeout() {} 
	}
	// Public definitions end
	
    private static final int BT_ON_DISCOVERY_LENGTH_MILLISECS = 1000;

	// Preferences begin
	static final String PROP_BT_CHANNEL_0 = "BTChannel";
	static final String PROP_BT_CHANNEL_1 = "BTChannel_1";
	static final String PROP_BT_CHANNEL_2 = "BTChannel_2";
	static final int NO_PORT = -1;
	
	private static int port0 = NO_PORT;                        // 1st element in the MRU list
	private static int port1 = NO_PORT;                        // 2nd element in the MRU list 
	private static int port2 = NO_PORT;                        // 3rd element in the MRU list

	// Preferences end

	// Internal definitions begin
	enum Event {
		TURN_ON,
		TURN_OFF,
		ERROR,
		TIMEOUT
	}
	
	private static final HashSet<Object> m_activities = new HashSet<Object>();
	public static volatile boolean m_bInBackground = false;

	private static volatile boolean m_bBluetoothUserEnabled;	// true when Bluetooth was enabled by the user or is in use elsewhere, do not shut it off!
	private static final ArrayList<Listener> mListeners = new ArrayList<Listener>();
	private static Context m_context;
	private static BluetoothAdapterStateListener m_bluetoothAdapterStateListener = null;
	private static BluetoothEventsQueue m_BluetoothEventsQueue = null;
	private static BluetoothHeadset      m_bluetoothHeadset = null; // For checking connected headset audio profiles
	
	// API 26 only property
    private static BluetoothAdapter           mBtManBluetoothAdapter = null;
    private static Timer                      mBtManStopDiscoveryTimer = null;
    private static BLEDiscoveryCallback       mBtManDiscoveryCallback = null;
    private static DiscoveryTimerTask         mStopBLEDiscoveryTimerTask = null;
	// Internal definitions end

	public static void unregisterListener(Listener listener)
	{
		synchronized (mListeners)
		{
			mListeners.remove(listener);
		}
	}
	
	private static void loadPrefs() {
		// Load preferences
        SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(m_context);

        port0 = prefs.getInt(PROP_BT_CHANNEL_0, NO_PORT);
        port1 = prefs.getInt(PROP_BT_CHANNEL_1, NO_PORT);
        port2 = prefs.getInt(PROP_BT_CHANNEL_2, NO_PORT);
	}


	private static void savePrefs() {
		// Update preferences
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(m_context)
				.edit();

		edit.putInt(PROP_BT_CHANNEL_0, port0);
		edit.putInt(PROP_BT_CHANNEL_1, port1);
		edit.putInt(PROP_BT_CHANNEL_2, port2);

		edit.commit();
	}	
	
	public static int[] getPorts() {
		int[] res = new int[3];
		res[0] = port0;
		res[1] = port1;
		res[2] = port2;
		return res;
	}	
	
	public static void pushPort(int port) {
		if (port0 == port) 
			return;
		
		Logger.str("BtMan.pushPort: new value: " + port);
		
		// Add a new port - simply shift values
		port2 = port1;
		port1 = port0;
		port0 = port;     
		
		// Exclude duplicates
		if ((port2 == port1) || (port2 == port0))
			port2 = NO_PORT;
		
		savePrefs();
	}	
	
	/*
	 * Public methods begin
	 */
	public static void registerBtActivity(Object obj) {
		if (obj != null)
			m_activities.add(obj);
	}	 
	 
	public static void unregisterBtActivity(Object obj) {
		if (obj != null)
			m_activities.remove(obj);
	}	 
	 	
	public static void init(final Context context) {
		m_context = context;
		
		loadPrefs();
		
		// Get current Bluetooth state
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		m_bBluetoothUserEnabled = false;
		
		try {
			if (btAdapter != null) {
				if (btAdapter.isEnabled())
					m_bBluetoothUserEnabled = true;
			}
		} catch (Exception ex) {
		    Logger.str("BtMan::init: BT adapter is unavailable");
		}
		
		Logger.str("BtMan::init: BT was " + (m_bBluetoothUserEnabled ? "enabled" : "disabled"));
		
		// Activate Bluetooth pin listener
		BtPinRequestReceiver.create(m_context);
		
		// First of all, create action queue
		m_BluetoothEventsQueue = new BluetoothEventsQueue();
		
		// Start listening to bluetooth adapter state changes
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        m_context.registerReceiver(m_bluetoothAdapterStateListener = new BluetoothAdapterStateListener(),
        		filter);

		// Establish a connection with the Bluetooth headset provider
		if (btAdapter != null) btAdapter.getProfileProxy(m_context, new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                m_bluetoothHeadset = (BluetoothHeadset) proxy;
            }
            public void onServiceDisconnected(int profile) {
                m_bluetoothHeadset = null;
            }
        }, BluetoothProfile.HEADSET);		
	}
	
	public static void stop() {
		try {
		    m_context.unregisterReceiver(m_bluetoothAdapterStateListener);
		} catch (IllegalArgumentException ex) {
		    Logger.str("BtMan::stop: failed to unregister listener, ignoring");
		}	
    }
	
	public static boolean isAnyActivity() {
		return !m_activities.isEmpty();
	}

	public static void suspend() {
	    suspend(true); // As default the applicationState should be changed
    }
	
    /**
     * Organize suspend'ing process
     *
     * @param bChangeAppState - if true indicates that the app actually goes to background
     * in other case - suspend is only temporary and the background flag is left untouched
     */
    public static void suspend(boolean bChangeAppState) {
		Logger.str("BtMan::suspend: bChangeAppState = " + bChangeAppState);

		if (bChangeAppState)
		    m_bInBackground = true;
	}	
	
    public static void resume() {
        resume(true);
    }
	
    public static void resume(boolean bChangeAppState) {
        Logger.str("BtMan::resume: bChangeAppState = " + bChangeAppState);

        if (bChangeAppState)
            m_bInBackground = false;
    }
	
	public static void RestartServer() {
	    Logger.str("BtMan::RestartServer()");
		m_BluetoothEventsQueue.add(new BluetoothOutsideStopOperation());
	}
	
	public static void ForceResetBluetooth()
	{
	    Logger.str("BtMan::ForceResetBluetooth()");
	    TurnBluetooth(false, true);
        TurnBluetooth(true, true);

	}
	public static void ResetBluetooth()
	{
	    Logger.str("BtMan::ResetBluetooth()");
	    TurnBluetooth(false, false);
        TurnBluetooth(true, false);
    }
    
	private static void SendEvent(final Event event)  {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && !m_BluetoothEventsQueue.isEmpty() && (event == Event.TURN_ON))
        {
            Logger.str("TESTING: Inside BLUETOOTH_TURN_ON_INTENT");
            BluetoothManager bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                if (mBtManBluetoothAdapter == null)
                {
                    mBtManBluetoothAdapter = bluetoothManager.getAdapter();
                    mBtManDiscoveryCallback = new BLEDiscoveryCallback();
                    mBtManStopDiscoveryTimer = new Timer();
                }
				// Start scan and set the timer to stop the scan in BT_ON_DISCOVERY_LENGTH_MILLISECS milliseconds
                Logger.str("TESTING: before start scan");
                if (!mBtManBluetoothAdapter.startLeScan(mBtManDiscoveryCallback))
                    Logger.err("TESTING: starting le scan failed");
                Logger.str("TESTING: after start scan");
				// If the timer exists - clean it first
                if (mStopBLEDiscoveryTimerTask != null) {
                    Logger.str("TESTING: clear timer");
                    mStopBLEDiscoveryTimerTask.cancel();
                    mStopBLEDiscoveryTimerTask = null;
                    mBtManStopDiscoveryTimer.purge();
                }
                Logger.str("TESTING: set timer");
                mStopBLEDiscoveryTimerTask = new DiscoveryTimerTask();
                mBtManStopDiscoveryTimer.schedule(mStopBLEDiscoveryTimerTask,
						BT_ON_DISCOVERY_LENGTH_MILLISECS);
            }
        } else {
            doSendEvent(event);
        }
	}

    private static void doSendEvent(final Event event) {
    	final ArrayList<Listener> listenersCopy;
    	
    	synchronized (mListeners) {
    		listenersCopy = new ArrayList<Listener>(mListeners);
    	}
 
		AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
            	for (Listener listener : listenersCopy) {
            		switch (event) {
	            		case TURN_OFF: {
	            			listener.onBluetoothTurnedOff();
	            			break;
	            		}
	            		case TURN_ON: {
	            			listener.onBluetoothTurnedOn();
	            			break;
	            		}
	            		case ERROR: {
	            			listener.onError();
	            			break;
	            		}
	            		case TIMEOUT: {
	            			listener.onTimeout();
	            		}
            		}
            	}
            }
        });
    }
    
    public static int GetBluetoothAdapterState()
	{
    	int result = 0;
    	
    	BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if (defaultAdapter != null)     	
    	{
    		switch (defaultAdapter.getState())
    		{
	    		case BluetoothAdapter.STATE_ON:
	    		{
	    			result = 3;
	    			break;
	    		}
	    		case BluetoothAdapter.STATE_OFF:
	    		{
	    			result = 1;
	    			break;
	    		}
	    		case BluetoothAdapter.STATE_TURNING_ON:
	    		{
	    			result = 2;
	    			break;
	    		}
	    		case BluetoothAdapter.STATE_TURNING_OFF:
	    		{
	    			result = 4;
	    			break;
	    		}
	    		default:
	    			Logger.str("Unknown btAdapter state " + defaultAdapter.getState());
	    			// it's now 0
    		}
    	}
    
    	return result;
	}

    /**
     * Turns bluetooth on or off
     *
     * @param turn - true if turning on is needed
     * @param force - force the operation to be proceed, ignoring other logic (for example if BT was turned on
     *                intentionally by user - it will be forcibly turned off
     */
    public static void TurnBluetooth(boolean turn, boolean force) {
		TurnBluetooth(turn, force, null);
	}
    
    public static void TurnBluetooth(boolean turn, boolean force, Listener callback) {
    	Logger.str("BtMan::ChangeBluetoothState: turn = " + Boolean.toString(turn) + ", force = " + Boolean.toString(force));

    	if (callback != null) {
    		synchronized (mListeners) {
	    		// Check if it is in the list
	    		if (!mListeners.contains(callback))
	    			mListeners.add(callback);
    		}
    	}

        // NOTE IMPORTANT: "CanManageBluetoothState()" means if we can really "manage" bluetooth manually:
        // The fact is in Huawei devices (starting from API 28) an "enable()" method shows an alert and requires user confirmation
        // We can't use the usual "workflow" for that devices
    	if ((m_BluetoothEventsQueue == null) ||
    		// CanManageBluetoothState means it is not the Huawei on API 28+ and it is below API 33
    		(!CanManageBluetoothState() && (GetBluetoothAdapterState() != 3))) {
    		SendEvent(Event.ERROR);
    		return;
    	}
    	    	
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if (bluetoothAdapter != null) {
	    	if (turn) {
	        	// Start Bluetooth
	            if (bluetoothAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty())
	            	SendEvent(Event.TURN_ON);
	            else {
	    		    Logger.str("BtMan: enabling bluetooth");

                    m_BluetoothEventsQueue.add(new BluetoothStartOperation());
	            }
                    
	        }
	        else {
	        	// Stop Bluetooth
	        	if ((m_bBluetoothUserEnabled || keepBluetoothTurnedOn()) && !force) {
                    if (m_bBluetoothUserEnabled) {
                        // Turned on by user, return
                        Logger.str("BtMan: Turned on by user, return");
                    }
                    else {
                        // Return if native side wants to keep it turned on
                        Logger.str("BtMan: keeping Bluetooth turned on, return");
                    }
				    
					return;
	        	}
	        		
	            if (!bluetoothAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty())
	            	SendEvent(Event.TURN_OFF);
	            else {
        		    Logger.str("BtMan: disabling bluetooth");
                    
                    if (CheckExternalBluetoothUsage() && !force) {
					    /*
						 * Some application use Bluetooth - we can't turn it off
						 * Set the m_bBluetoothUserEnabled property - it will imitate user action
						 */
						Logger.str("BtMan: Bluetooth activity registered, set m_bBluetoothUserEnabled to true");
						m_bBluetoothUserEnabled = true;
					}
					else {
                        m_BluetoothEventsQueue.add(new BluetoothStopOperation());
					}
	            }
	        }
    	}
	}   
    
    public static void UnpairDevice(String macAddress)
	{
    	Logger.str("BtMan::UnpairDevice(" + macAddress + ")");

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null){
            Logger.str("Kitkat+, unpairing");
            
            try{
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
                if (device != null)
                {
                	if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                	{
                		Logger.str("Unpairing");
                	
	                    Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
                        removeBond.invoke(device, (Object[]) null);
                	}
                }
            }
            catch(Exception e){
                Logger.str("BtMan::UnpairDevice: remove bond exception, address = " + macAddress + ": " + e.toString());
            }
        }
	}
    
    static boolean CheckExternalBluetoothUsage() {
		boolean result = false;
		
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (defaultAdapter != null) {
			boolean bHealth = defaultAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bHeadset = defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bA2DP = defaultAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bGatt = defaultAdapter.getProfileConnectionState(BluetoothProfile.GATT) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bGattServer = defaultAdapter.getProfileConnectionState(BluetoothProfile.GATT_SERVER) != BluetoothProfile.STATE_DISCONNECTED;

			// We also know about the connected headset audio devices
			boolean bHeadsetDevices = false;
			
			if (bHeadset) {
                BluetoothHeadset headset = m_bluetoothHeadset;
                if (headset != null) {
                    bHeadsetDevices = !headset.getConnectedDevices().isEmpty();
                }
            }

			Logger.str("BtMan::CheckExternalBluetoothUsage() : Health = " + bHealth + "; Headset = " + bHeadset + "; A2PD = " + bA2DP + "; Gatt = " + bGatt + "; GattServer = " + bGattServer + "; HeadsetDevices = " + bHeadsetDevices);
			
			if (bHealth || bHeadsetDevices || bA2DP || bGatt || bGattServer) {
				result = true;
			}
		}
		
		return result;
	}

    /**
     * Answering the question whether the application can manage bluetooth state or not
     * (actually "enable()" and "disable()" methods)
     *
     * Huawei devices on API 28+ don't allow to turn the Bluetooth on without user confirmation,
     * and on API 33+ the state can't be managed at all
     *
     * @return true if can / false if it can't
     */
    public static boolean CanManageBluetoothState() {
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || !"huawei".equalsIgnoreCase(Build.MANUFACTURER)) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU);
	}
    
    public static boolean isDeviceBonded(Context context, String macAddress) {
    	boolean bondCheck = false;

    	final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

    	if (bluetoothManager == null) {
        	return false;
        }

        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
    	if (adapter == null) {
        	return false;
    	}

    	try {
      		BluetoothDevice device = adapter.getRemoteDevice(macAddress);
      		    
      		if (device != null)
      			if (device.getBondState() == BluetoothDevice.BOND_BONDED)
      				bondCheck = true;
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}      
    	
    	return bondCheck;
  	} 

    public static void AttachHealthService() {
	}

	/*
	 * Public methods end
	 */
	
	/*
	 * Internal definitions begin
	 */
	
	// Callbacks to native code
	native static void onOutsideBluetoothChange(boolean bEnabled);
	native static boolean keepBluetoothTurnedOn();
	/*
	 * Internal definitions end
	 */
	
	/*
	 * Internal classes/methods begin
	 */	
   	private static class BluetoothAdapterStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        		int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        		int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);

        		Logger.str("BtMan::BluetoothAdapterStateListener received bluetoothAdapter state change: old state = " + oldState + "; new state = " + newState);

        		if (((newState == BluetoothAdapter.STATE_ON) && (oldState != BluetoothAdapter.STATE_ON))
        				|| (newState == BluetoothAdapter.STATE_OFF) && (oldState != BluetoothAdapter.STATE_OFF))  {

            		boolean bOutsideCheck = false;
        			
            		/* An operation marked with IsOutsideChange() makes the change count as an outside one even if the queue is not empty */
            	    if (m_BluetoothEventsQueue.Peek() != null) {
                	    Logger.str("Check mimic: IsOutsideCheck result = " + Boolean.toString(m_BluetoothEventsQueue.Peek().IsOutsideChange()));
                	    
                	    if  (m_BluetoothEventsQueue.Peek().IsOutsideChange()) // operation is first element in a queue
                	    	bOutsideCheck = true;                	 
            	    }
        			/*
        			 * A change is ours when the queue is not empty and the current operation is not an outside one,
        			 * otherwise it is treated as an outside change
        			 */
        			if ( !m_BluetoothEventsQueue.isEmpty() && !bOutsideCheck) {
	            		Logger.str("Inside bluetooth change");
	            		
	            		if (newState == BluetoothAdapter.STATE_ON)
	            			SendEvent(Event.TURN_ON);
	            		else if (newState == BluetoothAdapter.STATE_OFF)
	            			SendEvent(Event.TURN_OFF);  
	            	}
	            	else {
						if (newState == BluetoothAdapter.STATE_ON)
	            			m_bBluetoothUserEnabled = true;
	            		else if (newState == BluetoothAdapter.STATE_OFF)
	            			m_bBluetoothUserEnabled = false;

                        Logger.str("Outside bluetooth change: m_bBluetoothUserEnabled = " + m_bBluetoothUserEnabled);

	            		// Notify native side about the outside change
						onOutsideBluetoothChange(newState == BluetoothAdapter.STATE_ON);
	            	}
        			
            		Logger.str("BtMan::BluetoothAdapterStateListener::onOperationComplete()");
        			
            		// Complete the current operation once its expected state is reached
            		if ((m_BluetoothEventsQueue.Peek() != null) && 
                		    (m_BluetoothEventsQueue.Peek().ExpectedResult() == newState)
						)
            		    m_BluetoothEventsQueue.onOperationComplete();
        		}
        	}
        }
    }

	private static abstract class BluetoothOperation implements Runnable {
        protected abstract void execute();
        public abstract int ExpectedResult();      // <== returns adapter state which will mark operation as completed
        // Can be overridden
        /*
         * Indicates if the operation requesting change to the bluetooth enableness state
         * coming from outside - the check result should be ignored
         */
        boolean IsOutsideChange() {
            return false;
        }

        @Override
        public void run() {
            synchronized (m_BluetoothEventsQueue.m_OperationIsRunningLock) {
                m_BluetoothEventsQueue.m_bOperationIsRunning = true;
            }

            execute();
        }
    }
    
    private static class BluetoothStartOperation extends BluetoothOperation {
        @Override
        protected void execute() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			
			// Start Bluetooth
			if (adapter != null) {	
				if (!adapter.isEnabled()) {
					if (!adapter.enable())
					{
					    // When the state can't be managed, enable() may return false while the adapter is still turning on,
					    // that case is not an error
                        if (CanManageBluetoothState() || (adapter.getState() != BluetoothAdapter.STATE_TURNING_ON)) {
                            m_BluetoothEventsQueue.onOperationComplete();
                            SendEvent(Event.ERROR);
						}
					}
				}
				else {
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(Event.TURN_ON);
				}
			}
        }

        @Override
        public String toString() {
            return "BluetoothStartOperation";
        }

        @Override
        public int ExpectedResult() {
            return BluetoothAdapter.STATE_ON;
        }
    }
    
    private static class BluetoothStopOperation extends BluetoothOperation {
        @Override
        protected void execute() {
        	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			
			// Stop Bluetooth
			if (adapter != null) {
				boolean result = true;
				
				if (adapter.isEnabled()) {
					result = adapter.disable();
				}
				else {
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(Event.TURN_OFF);
				}
				
				if (!result) {
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(Event.ERROR);
				}
			}
        }

        @Override
        public String toString() {
            return "BluetoothStopOperation";
        }

        @Override
        public int ExpectedResult() {
            return BluetoothAdapter.STATE_OFF;
        }
    }

    private static class BluetoothOutsideStopOperation extends BluetoothStopOperation {
        @Override
        public String toString() {
            return "BluetoothOutsideStopOperation";
        }

        @Override
        boolean IsOutsideChange() {
            return true;
        }
    }

    /**
     * Queue for managing Bluetooth operation executions
     * 1st and only input point - {@link #add} method
     */
    private static class BluetoothEventsQueue {
    	private boolean m_bOperationIsRunning = false;
    	private Timer m_protectionTimer = null;
    	private TimerTask m_protectionTimerTask = null;
    	private final Object m_protectionTimerTaskLock = new Object();
    	
    	private final Object m_OperationIsRunningLock = new Object();
    	
    	private static final int OPERATION_TIMEOUT = 10000;
    	
        private Queue<BluetoothOperation> m_Queue = new LinkedList<BluetoothOperation>();
        private ExecutorService m_BLEOperationsExecutor =  Executors.newSingleThreadExecutor();

        public BluetoothEventsQueue() {
        }

        public synchronized void shutdownNow() {
            if (m_BLEOperationsExecutor != null) {
                m_BLEOperationsExecutor.shutdownNow();
                m_BLEOperationsExecutor = null;
            }

			if (m_Queue != null) {
                m_Queue.clear();
                m_Queue = null;
            }
        }

        /**
         * Most methods public access should be done with this function
         * @param op - operation of type {@link BluetoothOperation}.
         */
        public synchronized void add(BluetoothOperation op) {
            Logger.str("BluetoothEventsQueue::addBtOperation: " + op);

            if (m_Queue == null || m_BLEOperationsExecutor == null) {
                Logger.str("BluetoothEventsQueue::addBtOperation: add ignored due to queue shutdown");
                return;
            }

            if (op == null) {
                return;
            }

            m_Queue.add(op);

            if (m_Queue.size() == 1) {
                proceed();
            }
        }

        /**
         * Cancelling the protection task before submitting the operation or
         * on operation completion
         */
        private void cancelProtectionTimerTask() {
        	synchronized (m_protectionTimerTaskLock) {
        		if (m_protectionTimerTask != null) {
        			m_protectionTimerTask.cancel();
        			m_protectionTimerTask = null;
        			m_protectionTimer.purge();
        		}
        	}
        }

        private synchronized void proceed() {
            if (m_Queue == null || m_BLEOperationsExecutor == null) {
                Logger.str("BluetoothEventsQueue::proceed: ignore as queue is shutting down");
                return;
            }

            BluetoothOperation top = m_Queue.peek();

            if (top != null) {
                Logger.str("BluetoothEventsQueue::proceed: submitting BtOperation: " + top);
                
                if (m_protectionTimer == null) {
                	m_protectionTimer = new Timer();
                }
                
                // Cancel all pending older timer tasks
                cancelProtectionTimerTask();    
                
                m_protectionTimerTask = new TimerTask() {
        			public void run() {
        				// Run on a protected timer thread; the queue's lock comes first, as in onOperationComplete
        				synchronized (BluetoothEventsQueue.this) {
        				synchronized (m_protectionTimerTaskLock) {
        					// The operation completed meanwhile: it is not timed out
        					if (m_protectionTimerTask != this)
        						return;
        					// Clear itself from the next running
        					m_protectionTimerTask = null;        					

        					SendEvent(Event.TIMEOUT);
                            m_BluetoothEventsQueue.onOperationComplete();
        				}
        				}
        			}
        		};
        				
                m_protectionTimer.schedule(m_protectionTimerTask, OPERATION_TIMEOUT);

                m_BLEOperationsExecutor.submit(top);
            }
        }

        public synchronized void onOperationComplete() {
        	synchronized (m_OperationIsRunningLock) {
        		m_bOperationIsRunning = false;
        		m_OperationIsRunningLock.notifyAll();
        	}
        	
        	cancelProtectionTimerTask();        	
        	
        	if (m_Queue != null) {
                m_Queue.poll();
                proceed();
            }
        }

        /**
         * Check whether queue is empty
         *
         * @return true - if there are no pending operations
         */
        public synchronized boolean isEmpty() {
            return m_Queue.isEmpty();
        }

        /**
         * Proxy method to {@link Queue#peek()}
         *
         * @return top element
         */
        public synchronized BluetoothOperation Peek() {
            return m_Queue.peek();
        }
    }

    /**
     * Timer task that makes finish of BLE LeScan operation
     */
    private static class DiscoveryTimerTask extends TimerTask {
        @Override
        public void run() {
            Logger.str("TESTING: timer !");

            BluetoothAdapter btAdapter = mBtManBluetoothAdapter;

            btAdapter.stopLeScan(mBtManDiscoveryCallback);
            
            Logger.str("TESTING: stop le scan");
			doSendEvent(Event.TURN_ON);
		}
    }


    /**
     * Empty LE scan callback used for the short scan started on API 26
     * before the TURN_ON event is emitted
     */
    private static class BLEDiscoveryCallback implements BluetoothAdapter.LeScanCallback
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    }
}
