/*
 * Connects this app to ANT+ heart-rate monitors, blood-pressure monitors and weight scales, and
 * passes their readings to native code. connect() parses a "deviceNumber:TYPE" address and asks
 * the ANT+ plugin for access to the matching device class. On SUCCESS the access-result receiver
 * stores the returned Pcc, then subscribes to events or requests downloads. Each reading is logged
 * and packed into a big-endian ByteBuffer that starts with a two-byte letter tag. It is then
 * handed to the native onRead with the pointer from setListener; connection, disconnection and
 * pairing results use the same pointer, and nothing is forwarded while it is zero. The m_bPairing
 * flag set by pair() makes the next access result report success or failure instead of starting
 * data flow. write() acts only for weight scales, turning a command byte into a basic, advanced or
 * history request whose results come back through the mWS receivers.
 */
package com.belsavex.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsState;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.garmin.fit.BloodPressureMesg;
import com.garmin.fit.BloodPressureMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.DeviceInfoMesgListener;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.UserProfileMesg;
import com.garmin.fit.UserProfileMesgListener;
import com.garmin.fit.WeightScaleMesg;
import com.garmin.fit.WeightScaleMesgListener;
import com.belsavex.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;

/**
 * Each instance tracks a single target: connect() overwrites the address, type and device number.
 * The three Pcc fields are filled only by their own access-result receivers and cleared by
 * ReleasePCC or, for blood pressure and weight, by a DEAD state.
 */
public class ANTTransport {
	/**
	 * Opaque native listener pointer passed back as the first argument of every native callback;
	 * the initial 0 means no listener and suppresses all forwarding.
	 */
	long m_nListenerPtr = 0;
	
	// Devices with their access classes
    AntPlusBloodPressurePcc bpPcc = null;
    /**
     * Set from the heart-rate access result on SUCCESS; a DEAD state for this device triggers a
     * full OnDisconnected rather than only clearing the field.
     */
    AntPlusHeartRatePcc hrPcc = null;
    /**
     * Set on weight-scale access SUCCESS; MakeWeightAction refuses commands while it is null, so
     * writes issued before access completes or after a DEAD state are only logged.
     */
    AntPlusWeightScalePcc wsPcc = null;
    
    // Current device
    ANTManager.DeviceType m_nDeviceType = null; 
    /**
     * Context given to create(), reused for every requestAccess call, including the weight-scale
     * search-timeout retry.
     */
    Context mContext = null;
    
    /**
     * Full "deviceNumber:TYPE" string from the last connect(); disconnect() checks it for "BPM"
     * before cancelling the blood-pressure download monitor.
     */
    String m_strTargetAddress = null;

    /**
     * Device number parsed from the last address, kept so the weight-scale receiver can reissue
     * requestAccess after a search timeout without parsing again.
     */
    int m_nIntAddress = 0;
    
	// Data state
    BigDecimal m_bdLastSuccessfulBroadcast = new BigDecimal(0);
	
	// Instances are obtained through create()
	private ANTTransport(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns null when ANTManager reports ANT as unavailable, so callers must check the result
	 * before calling any other method.
	 */
	public static ANTTransport create(Context context) {
		if ( ANTManager.isANTAvailable(context) )
			return new ANTTransport(context);
		
		return null;
	}
		
    /**
     * Store the native pointer before connect() or pair(); callbacks that arrive while it is still
     * 0 are logged and dropped.
     */
    public void setListener(long ptrListener) {
    	m_nListenerPtr = ptrListener;
    }
	
	/**
	 * True from pair() until the next access result of the current device type; while set, that
	 * result goes to OnPairResult and data subscriptions are skipped.
	 */
	boolean m_bPairing = false;
	
	/**
	 * Pairing reuses the connect path; only the flag differs, and the access-result receivers
	 * check it first.
	 */
	public void pair(String strTargetAddress) {
		Logger.str("ANTTransport::pair()");
		
		m_bPairing = true;
		connect(strTargetAddress);
	}
	
    /**
     * Resolves the address and asks the plugin for access. The call returns before the result,
     * which arrives later in the matching IPluginAccessResultReceiver; the state-change receiver
     * given here is registered as well.
     */
    public void connect(String strTargetAddress) {
    	Logger.str("ANTTransport::connect()");
    	
    	m_strTargetAddress = strTargetAddress;
    	
    	// Example: "12345:WEIGHT" gives type WEIGHT here and device number 12345 below.
    	m_nDeviceType = ExtractANTDeviceType(strTargetAddress);
    	int nDeviceNumber = ExtractIntegerAddress(strTargetAddress);
    	m_nIntAddress = nDeviceNumber;
    	// A type outside the three cases is only logged; no Pcc is requested, so no access
    	// callback follows.
    	switch (m_nDeviceType) {
		case HRM:
			AntPlusHeartRatePcc.requestAccess(mContext, nDeviceNumber, 0, mHeartRatePluginAccessListener, mHeartRateDeviceStateChangeListener);
			break;
		case BPM:
			AntPlusBloodPressurePcc.requestAccess(mContext, nDeviceNumber, 0, mBloodPressurePluginAccessListener, mBloodPressureDeviceStateChangeListener);
			break;
		case WEIGHT:
			AntPlusWeightScalePcc.requestAccess(mContext, nDeviceNumber, 0, mWeightScalesPluginAccessListener, mWeightScalesDeviceStateChangeListener);  
			break;
		default:
	    	Logger.str("ANT Transport default");
			break;        
		}
    }
    
    /**
     * Takes the digits before the first colon, e.g. "54321:HRM" gives 54321. Without a colon,
     * indexOf returns -1 and substring throws StringIndexOutOfBoundsException; a non-numeric
     * prefix makes parseInt throw NumberFormatException.
     */
    int ExtractIntegerAddress(String strTargetAddress) {
    	int nPos = strTargetAddress.indexOf(':');
    	String strAddress = strTargetAddress.substring(0, nPos);
    	
		return Integer.parseInt(strAddress);
	}
    
	/**
	 * Takes everything after the first colon and maps it by exact enum constant name, so
	 * "54321:hrm" makes valueOf throw IllegalArgumentException; with no colon, the whole string is
	 * used as the name.
	 */
	ANTManager.DeviceType ExtractANTDeviceType(String strTargetAddress) {

    	int nPos = strTargetAddress.indexOf(':');
    	String strType = strTargetAddress.substring(nPos+1);
    	
    	Logger.str("device Type: " + strType);
    	
    	return ANTManager.DeviceType.valueOf(strType);
	}

	/**
	 * The download monitor is cancelled only when a blood-pressure Pcc exists and the current
	 * address names BPM. OnDisconnected then releases every Pcc and notifies native.
	 */
	public void disconnect() {
    	if ( bpPcc != null && m_strTargetAddress.contains("BPM") ) {
    		bpPcc.cancelDownloadMeasurementsMonitor();
    	}
    	
		OnDisconnected();
	}

	/**
	 * Called only from the access-result receivers after a non-pairing SUCCESS, before any
	 * subscription or download request is issued.
	 */
	private void OnConnected() {
    	Logger.str("ANT OnConnected: listener = " + m_nListenerPtr);
		if ( m_nListenerPtr != 0 )
			onConnected(m_nListenerPtr);
	}
    
	/**
	 * Reached from disconnect(), from the blood-pressure search timeout, from authentication
	 * rejections and from a DEAD heart-rate state; the release runs even when no listener is set.
	 */
	private void OnDisconnected() {
    	Logger.str("ANT OnDisconnected: listener = " + m_nListenerPtr);

    	ReleasePCC();

		if ( m_nListenerPtr != 0 ) {
			onDisconnected(m_nListenerPtr);
		}
	}
    
	/**
	 * Sent once per pair() attempt by whichever access-result receiver handles it; for weight
	 * scales a search timeout is not a result and starts another attempt instead.
	 */
	private void OnPairResult(boolean bResult) {
    	Logger.str("ANT OnPairResult: listener = " + m_nListenerPtr + "; result = " + Boolean.toString(bResult));
    	
		if ( m_nListenerPtr != 0 )
			onPairResult(m_nListenerPtr, bResult);
	}
    
	/**
	 * Every data packet passes through this overload. The anonymous receivers call onRead by name,
	 * and Java picks this overload over the static native one from the two-argument list. The
	 * length passed always equals the buffer's allocated size.
	 */
	private void onRead(byte[] buffer, int length) {
    	Logger.str("OnRead: " + Logger.bytesToHex(buffer));
    	
		if ( m_nListenerPtr != 0 ) {
			onRead(m_nListenerPtr, buffer, length);
		}
	}
	
    /**
     * connect() must run first: the switch on a null m_nDeviceType throws NullPointerException. A
     * null buffer is ignored without logging, and any type other than WEIGHT is logged as
     * unsupported.
     */
    public void write(byte[] buffer) {
    	
    	if ( buffer == null )
    		return;
    	
    	switch (m_nDeviceType) {
		case WEIGHT:
			MakeWeightAction(buffer);
			break;
		default:
			Logger.str("[E]ANTTransport::write() is not supported for device type " + m_nDeviceType);
			break;
		}
    }
    
	/**
	 * Byte 1 holds the command and is compared with DeviceCommands ordinals, so that enum's
	 * declaration order is part of the wire format; byte 0 is not read. Each request is
	 * asynchronous, and its result arrives in the matching mWS receiver.
	 */
	private void MakeWeightAction(byte[] buffer) {
    	Logger.str("ANTTransport::MakeWeightAction()");
    	
    	if ( wsPcc == null ) {
    		Logger.str("Pcc is null");
    		return;
    	}
    	
    	// Two bytes is the minimum because the command sits at index 1.
    	if ( buffer.length < 2 ) {
    		Logger.str("Too small package");
    		return;
    	}
    	
    	if ( buffer[1] == ANTManager.DeviceCommands.WEIGHT_SCALE_REQUEST_BASIC_MEASUREMENT.ordinal() ) {
    		Logger.str("RequestBasicMeasurement");
    		wsPcc.requestBasicMeasurement(mWSBasicMeasurementFinishedReceiver);
    	}
    	
    	if ( buffer[1] == ANTManager.DeviceCommands.WEIGHT_SCALE_REQUEST_ADVANCED_MEASUREMENT.ordinal() ) {
    		Logger.str("RequestAdvancedMeasurement");

    		// The advanced request reads profile bytes 2 through 6, so shorter buffers are
    		// rejected once the command is recognized.
    		if ( buffer.length < 7 ) {
        		Logger.str("Too short package");
    			return;
    		}
    		
    		// Byte 4 maps 0 to FEMALE and 1 to MALE; any other value keeps UNASSIGNED.
    		AntPlusWeightScalePcc.Gender gender = AntPlusWeightScalePcc.Gender.UNASSIGNED;
    		if ( buffer[4] == 0 )
    			gender = AntPlusWeightScalePcc.Gender.FEMALE;
    		else if ( buffer[4] == 1)
    			gender = AntPlusWeightScalePcc.Gender.MALE;
    		AntPlusWeightScalePcc.UserProfile profile = new AntPlusWeightScalePcc.UserProfile();
    		
    		// Bytes 2 and 3 are signed Java bytes copied as they are, so values above 127 arrive
    		// negative; only height is widened to unsigned.
    		profile.activityLevel = buffer[2];
    		profile.age = buffer[3];
    		profile.gender = gender;
    		// Adding 256 to a negative byte reads it as unsigned, e.g. 0xB4 is -76 and becomes
    		// 180, giving a height range of 0 to 255.
    		profile.height = buffer[5] < 0 ?  buffer[5] + 256 : buffer[5];
    		// Any nonzero byte 6 counts as true.
    		profile.lifetimeAthlete = (buffer[6] != 0);
    		
    		wsPcc.requestAdvancedMeasurement(mWSAdvancedMeasurementFinishedReceiver, profile);
    	}
    	
    	// History results arrive in three receivers: the completion status, each downloaded FIT
    	// file, and ANT-FS progress.
    	if ( buffer[1] == ANTManager.DeviceCommands.WEIGHT_SCALE_REQUEST_HISTORY.ordinal() ) {
    		Logger.str("RequestHistory");
    		wsPcc.requestDownloadAllHistory(mWSAllHistoryDownloadReceiver, mWSFitFileDownloadReceiver, mWSFsProgressUpdateReceiver);
    	}
    }
    
    //Release Module
    private void ReleasePCC() {
       	// Releases and nulls each Pcc that is held, so a second call, or a call with nothing
       	// connected, only logs.
       	Logger.str("ANTTransport::ReleasePCC()");
       
       if (bpPcc != null) {
  	     Logger.str("ANTTransport::ReleasePCC: release BP");
  	     
    	   bpPcc.releaseAccess();
    	   bpPcc = null;
       }
       if (hrPcc != null) {
    	    Logger.str("ANTTransport::ReleasePCC: release HR");
    	    
    	    hrPcc.releaseAccess();
 	   		hrPcc = null;
       }
       
       if (wsPcc != null) {
    	    Logger.str("ANTTransport::ReleasePCC: release WS");
    	   
    	    wsPcc.releaseAccess();
 	   		wsPcc = null;
       }
    }
    
	//****************************************************************
    // Declare the JNI method signatures
    
    public static native void onConnected(long listener);
    /**
     * These native callbacks are reached only through the private wrappers above, which skip the
     * call while the pointer is 0.
     */
    public static native void onDisconnected(long listener);
    public static native void onPairResult(long listener, boolean bPaired);
    /**
     * buffer is the ByteBuffer's backing array, holding the tag and fields in big-endian order;
     * length equals that array's size.
     */
    public static native void onRead(long listener, byte[] buffer, int length);


    
    /********************************************************************************************/  

    //Legacy Blood Pressure Pcc Code
    
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBloodPressurePcc> mBloodPressurePluginAccessListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBloodPressurePcc>()
    {
        // Pairing failure is decided before the switch, so while pairing, no failure code,
        // SEARCH_TIMEOUT included, reaches its own case.
        @Override
        public void onResultReceived(AntPlusBloodPressurePcc result, RequestAccessResult resultCode,DeviceState initialDeviceState)
        {
       	 Logger.str("mBloodPressurePluginAccessListener::onResultReceived");
            if ( m_bPairing && resultCode != RequestAccessResult.SUCCESS ) {
            	Logger.str("BP pairing failed: " + resultCode);
            	m_bPairing = false;
            	OnPairResult(false);
            	return;
            }
            switch(resultCode)
            {
                case SUCCESS:
                    bpPcc  = result;
                    Logger.str(result.getDeviceName() + ": " + initialDeviceState);
                    
        	        // In pairing mode the Pcc is stored, but OnConnected is not called and no
        	        // download is started.
        	        if ( m_bPairing ) {
        	        	Logger.str("BP pairing success");
        	    		OnPairResult(true);
        	    		m_bPairing = false;
            	    	
            	    	return;
        	        }
                    
                    if (bpPcc != null) {

                    	// OnConnected runs before the download request, so native sees the
                    	// connection before any measurement packet.
                    	OnConnected();
                    	
                    	Logger.str("BP Manufacturer Id = " + bpPcc.getAntFsManufacturerID());
                    	
                    	// Starts the ANT-FS download. Each measurement goes to
                    	// mBPMeasurementDownloadedReceiver, status goes to
                    	// mBPDownloadMeasurementsStatusReceiver, and link progress goes to
                    	// mBPFsProgressUpdateReceiver.
                    	boolean bResult = bpPcc.requestDownloadMeasurements(true, true, 
                    			mBPDownloadMeasurementsStatusReceiver, mBPMeasurementDownloadedReceiver,
                    			mBPFsProgressUpdateReceiver);
                    	Logger.str("setting time attempt success:" + bResult);
                   }
 
                    break;

                case CHANNEL_NOT_AVAILABLE:
                	Logger.str("CHANNEL_NOT_AVAILABLE");
                	break;
                case OTHER_FAILURE:
                    Logger.str("OTHER_FAILURE");
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    Logger.str("DEPENDENCY_NOT_INSTALLED");
                    break;
                case USER_CANCELLED:
                    Logger.str("USER_CANCELLED.");
                    break;
                case UNRECOGNIZED:
                	Logger.str("UNRECOGNIZED");
                	break;
                case ALREADY_SUBSCRIBED:
                	Logger.str("ALREADY_SUBSCRIBED");
                	break;
                case DEVICE_ALREADY_IN_USE:
                	Logger.str("DEVICE_ALREADY_IN_USE");
                	break;
                
                default:
                	Logger.str("default");
                   break;
                // Of all failure codes, only SEARCH_TIMEOUT tears the connection down and notifies
                // native; the others are logged and leave the object waiting for another
                // connect(). Case order after default has no effect in a Java switch.
                case SEARCH_TIMEOUT:
                	Logger.str("SEARCH_TIMEOUT");
                    OnDisconnected();
                    break;
            }
        }
    };
    
    /**
     * Logs state changes and drops the blood pressure Pcc when the device is dead
     */
    AntPluginPcc.IDeviceStateChangeReceiver mBloodPressureDeviceStateChangeListener = new AntPluginPcc.IDeviceStateChangeReceiver(){

        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
        	Logger.str("mBloodPressureDeviceStateChangeListener::onDeviceStateChange::" + (newDeviceState.toString()));
            // Only the field is cleared: plugin access is not released and native is not told,
            // unlike the heart-rate listener.
            if(newDeviceState == DeviceState.DEAD)
                bpPcc = null;
        }
    };
    
    
    /**
     * Receives the outcome of requestResetDataAndSetTime, issued after a successful blood-pressure
     * history download.
     */
    AntPlusBloodPressurePcc.IResetDataAndSetTimeFinishedReceiver mBPResetDataAndSetTimeReceiver = new 
    AntPlusBloodPressurePcc.IResetDataAndSetTimeFinishedReceiver()
    {
        @Override
        public void onNewResetDataAndSetTimeFinished(AntFsRequestStatus requestStatus)
        {
            switch(requestStatus)
            {
                case SUCCESS:
                	Logger.str("SetDataAndTime operation finished successfully.");
                    break;
                case FAIL_ALREADY_BUSY_EXTERNAL:
                	Logger.str("SetDataAndTime operation failed, device busy.");
                    break;
                case FAIL_DEVICE_COMMUNICATION_FAILURE:
                	Logger.str("SetDataAndTime operation failed, communication error.");
                	
            		// A communication failure starts a fresh measurement download with the same
            		// three receivers used at connect time.
            		bpPcc.requestDownloadMeasurements(true, true,
            				mBPDownloadMeasurementsStatusReceiver,
            				mBPMeasurementDownloadedReceiver,
            				mBPFsProgressUpdateReceiver);
                    break;
                // Authentication rejection ends the session through OnDisconnected, which releases
                // bpPcc and notifies native.
                case FAIL_AUTHENTICATION_REJECTED:
                	Logger.str("SetDataAndTime operation failed, authentication rejected.");
                    OnDisconnected();
                    break;
                case FAIL_DEVICE_TRANSMISSION_LOST:
                	Logger.str("SetDataAndTime operation failed, transmission lost.");
                    break;
                case UNRECOGNIZED:
                	Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives notification on data download progress
     */
    AntPlusBloodPressurePcc.IDownloadMeasurementsStatusReceiver mBPDownloadMeasurementsStatusReceiver = new AntPlusBloodPressurePcc.IDownloadMeasurementsStatusReceiver()
    {

        @Override
        public void onDownloadMeasurementsStatus(AntPlusBloodPressurePcc.DownloadMeasurementsStatusCode response,AntFsRequestStatus status)
        {
            
            // The status is only logged; measurements themselves come through
            // mBPMeasurementDownloadedReceiver.
            switch(response)
            {
                case FINISHED:
                    Logger.str("mBPDownloadMeasurementsStatusReceiver::FINISHED");
                    break;
                
                case PROGRESS_MONITORING:
                    Logger.str("mBPDownloadMeasurementsStatusReceiver::PROGRESS_MONITORING");
                    break;
                case PROGRESS_SYNCING_WITH_DEVICE:
                	Logger.str("mBPDownloadMeasurementsStatusReceiver::PROGRESS_SYNCING_WITH_DEVICE");
                	break;
                
                case UNRECOGNIZED:
                	Logger.str("mBPDownloadMeasurementsStatusReceiver::ATTENTION: Ant lib should be upgraded, unrecognized value");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives each measurement downloaded as part of the history seen as a standard fit message.
     */
    AntPlusBloodPressurePcc.IMeasurementDownloadedReceiver mBPMeasurementDownloadedReceiver = new AntPlusBloodPressurePcc.IMeasurementDownloadedReceiver()
    {

        @Override
        public void onMeasurementDownloaded(AntPlusBloodPressurePcc.BloodPressureMeasurement newMeasurement)
        {
        	Logger.str("mBPMeasurementDownloadedReceiver::onMeasurementDownloaded");

            // asBloodPressureFitMesg gives the measurement the same getters the FIT-file path
            // uses, so both paths build identical packets.
            BloodPressureMesg legacyMessage = newMeasurement.asBloodPressureFitMesg();
            
            int nSys = legacyMessage.getSystolicPressure();
            int nDia = legacyMessage.getDiastolicPressure();
            int nPul = legacyMessage.getHeartRate();
            int nMap = legacyMessage.getMeanArterialPressure();
            
            // The FIT timestamp becomes a local GregorianCalendar. The log line uses the 12-hour
            // Calendar.HOUR, while the packet below uses HOUR_OF_DAY.
            DateTime ts = legacyMessage.getTimestamp();
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(ts.getDate());

            Logger.str("Sys = " + nSys + " ; Dia = " + nDia + " ; Pulse =" + nPul); 
            Logger.str("Timestamp = " + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.MONTH) + 
            		" " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR) + " " +
            		cal.get(Calendar.MINUTE)); 
            
		    // The 32-byte 'M' packet holds a 2-byte tag, then systolic, diastolic, pulse, mean
		    // arterial pressure and year as 4-byte ints (22 bytes so far). Month, day, hour,
		    // minute and second follow as 2-byte shorts (32 in all). Month is Calendar's
		    // zero-based value, so March is sent as 2.
		    ByteBuffer buffer = ByteBuffer.allocate(32);
		    buffer.putChar('M').putInt(nSys).putInt(nDia).putInt(nPul).putInt(nMap).
		    putInt(cal.get(Calendar.YEAR)).putShort((short) cal.get(Calendar.MONTH)).
		    putShort((short) cal.get(Calendar.DAY_OF_MONTH)).
		    putShort((short) cal.get(Calendar.HOUR_OF_DAY)).
		    putShort((short) cal.get(Calendar.MINUTE)).
		    putShort((short) cal.get(Calendar.SECOND));
		    
		    onRead(buffer.array(), 32); 
        } //END onMeasurementDownloaded()
        
        
    }; //END IMeasurementDownloadedReceiver
    
    
    AntPlusBloodPressurePcc.IDownloadAllHistoryFinishedReceiver mBPAllHistoryDownloadReceiver = new 
    AntPlusBloodPressurePcc.IDownloadAllHistoryFinishedReceiver() {
		
		@Override
		public void onDownloadAllHistoryFinished(AntFsRequestStatus status) {
			
	        switch(status)
	        {
	            case SUCCESS:
	            	Logger.str("DownloadAllHistory finished successfully.");
	            	
	            	// A successful history download is followed by resetting the monitor's data
	            	// and setting its time; the result goes to mBPResetDataAndSetTimeReceiver.
	            	bpPcc.requestResetDataAndSetTime(true, 
	            			mBPResetDataAndSetTimeReceiver,
	            			mBPFsProgressUpdateReceiver);
	            	
	                break;
	            case FAIL_ALREADY_BUSY_EXTERNAL:
	            	Logger.str("DownloadAllHistory failed, device busy.");
	                break;
	            case FAIL_DEVICE_COMMUNICATION_FAILURE:
	            	Logger.str("DownloadAllHistory failed, communication error.");
	                break;
	            case FAIL_AUTHENTICATION_REJECTED:
	            	Logger.str("DownloadAllHistory failed, authentication rejected.");
	                OnDisconnected();
	                break;
	            case FAIL_DEVICE_TRANSMISSION_LOST:
	            	Logger.str("DownloadAllHistory failed, transmission lost.");
	                break;
	            case UNRECOGNIZED:
	            	Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
	                break;
	            default:
	                break;
	        }			
		}
	};
	
	FitFileCommon.IFitFileDownloadedReceiver mBPFitFileDownloadReceiver = new
	FitFileCommon.IFitFileDownloadedReceiver() {
		
		@Override
		public void onNewFitFileDownloaded(FitFileCommon.FitFile fitFile) {
			
			InputStream inputStream = fitFile.getInputStream();
			
	        // checkFileIntegrity reads through the stream; on failure the file is dropped and no
	        // packet is sent.
	        if(!new Decode().checkFileIntegrity(inputStream))
	        {
	        	Logger.str("FIT file integrity check failed.");
	            return;
	        }
	        
	        // Reset the input stream after the integrity check
	         try
	        {
	            // Rewinds so the broadcaster decodes from the start. An IOException here is
	            // ignored, and decoding continues from the stream's current position.
	            inputStream.reset();
	        } catch (IOException ex) {}

	        // A new listener is created per file; MesgBroadcaster calls it once for each
	        // blood-pressure message decoded below.
	        BloodPressureMesgListener bloodListener = new BloodPressureMesgListener() {

				@Override
				public void onMesg(BloodPressureMesg mesg) { 

		        	Logger.str("BloodPressureMesgListener::New Message");
		        	if(mesg == null)
		        	{
		        		Logger.str("Empty message!");
		        		
		        		return;
		        	} 
		        	else {
		        		// Any exception while reading fields or packing skips only this message;
		        		// the broadcaster goes on with the rest of the file.
		        		try {
				        	int nSys = mesg.getSystolicPressure();
				            int nDia = mesg.getDiastolicPressure();
				            int nPul = mesg.getHeartRate();
				            int nMap = mesg.getMeanArterialPressure();
				            
				            DateTime ts = mesg.getTimestamp();
				            GregorianCalendar cal = new GregorianCalendar();
				            cal.setTime(ts.getDate());

				            Logger.str("Sys = " + nSys + " ; Dia = " + nDia + " ; Pulse =" + nPul); 
				            
				            // Same 32-byte layout as mBPMeasurementDownloadedReceiver, so native
				            // receives file readings and live readings in one format.
				            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(32);
				            buffer.putChar('M').putInt(nSys).putInt(nDia).putInt(nPul).putInt(nMap).
				                   putInt(cal.get(Calendar.YEAR)).putShort((short) cal.get(Calendar.MONTH)).
				                   putShort((short) cal.get(Calendar.DAY_OF_MONTH)).
				                   putShort((short) cal.get(Calendar.HOUR_OF_DAY)).
				                   putShort((short) cal.get(Calendar.MINUTE)).
				                   putShort((short) cal.get(Calendar.SECOND));
				            
				            onRead(buffer.array(), 32);
		        		} catch(Exception ex) {
		        			Logger.str("Not full message, skip");
		        		}
		        	}
		        }
			};
			
			// Device-info messages become 24-byte 'I' packets; each missing field is written as
			// zero so every field keeps its offset.
			DeviceInfoMesgListener infoListener = new DeviceInfoMesgListener() {

		    	@Override
		        public void onMesg(DeviceInfoMesg mesg)
		        {                
		        	Logger.str("DeviceInfoMesgListener::New Message");

		            Short shBatteryStatus = mesg.getBatteryStatus();
		            Long lSerialNumber = mesg.getSerialNumber();
		            
		            Integer nManufacturerId = mesg.getManufacturer();
		            Short shDeviceType = mesg.getDeviceType();
		            
		            Short shHardwareVersion = mesg.getHardwareVersion();
		            Float flSoftwareVersion = mesg.getSoftwareVersion();

		            String strMsg = "---Device Info Message---" 
		            				+ "\nBatteryStatus:" + (shBatteryStatus != null ? BatteryStatus.getValueFromInt(shBatteryStatus) : null)
		            				+ "\nBattery:" + shBatteryStatus 
		            				+ "\nSerial:" + lSerialNumber
		            			    + "\nManufacturer:" + nManufacturerId + "\n"
		            			    + "Device type:"  + shDeviceType + "\n"
		            			    + "Hardware:" + shHardwareVersion
		            			    + "\nSoftware:" + flSoftwareVersion;

		            
		            Logger.str(strMsg);

					// Layout: 2-byte tag; battery, device type and hardware as shorts (6 bytes);
					// manufacturer and software as ints (8 bytes); serial as a long (8 bytes), 24
					// bytes in all.
					java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(24);
			        buffer.putChar('I');

			        // battery status
			        if ( shBatteryStatus != null )
						buffer.putShort(shBatteryStatus);
				    else
				    	buffer.putShort((short) 0);


			        // device type
				    if ( shDeviceType != null )
				    	buffer.putShort(shDeviceType);
				    else
				    	buffer.putShort((short) 0);

				    // hardware version
				    if ( shHardwareVersion != null )
				    	buffer.putShort(shHardwareVersion);
				    else
				    	buffer.putShort((short) 0);
			        
				    // manufacturer id
				    if ( nManufacturerId != null )
				        buffer.putInt(nManufacturerId);
				    else
				    	buffer.putInt(0);

				    // The float software version is truncated to an int, e.g. 3.7 is sent as 3.
				    if ( flSoftwareVersion != null )
				        buffer.putInt((int) flSoftwareVersion.floatValue());
				    else
				    	buffer.putInt(0);
				    
				    if ( lSerialNumber != null )
				        buffer.putLong(lSerialNumber);
				    else
				    	buffer.putLong(0);

				    onRead(buffer.array(), 24);
				}
			};
			
			// Only blood-pressure and device-info messages are routed to listeners; other message
			// types in the file are decoded and ignored.
			MesgBroadcaster broadcaster = new MesgBroadcaster();
			broadcaster.addListener(bloodListener);
			broadcaster.addListener(infoListener);
			
	        // run decodes on this callback's thread. A FitRuntimeException stops decoding, but
	        // packets already sent by the listeners stay sent.
	        try
	        {
	            broadcaster.run(inputStream);
	        }
	        catch (FitRuntimeException e)
	        {
	            Logger.err("BloodPressureSampler: Error decoding FIT file", e);
	        }

		}
	};
	
    /**
     * Receives transport, authentication progress update
     */
	AntFsCommon.IAntFsProgressUpdateReceiver mBPFsProgressUpdateReceiver = new AntFsCommon.IAntFsProgressUpdateReceiver()
    {
        // Progress is only logged; no packet is sent for any state.
        @Override
        public void onNewAntFsProgressUpdate(final AntFsState antFsState, final long currentLocation, final long finalLocation)
        {
        	switch (antFsState) {
			case LINK_REQUESTING_LINK:
	        	Logger.str("In Link State: Requesting Link.");
	        	
				break;
			case AUTHENTICATION:
	            Logger.str("In Authentication State.");
				
				break;
			case AUTHENTICATION_REQUESTING_PAIRING:
	            Logger.str("In Authentication State: User Pairing Requested.");
				
				break;
			case TRANSPORT_IDLE:
                Logger.str("Requesting download (In Transport State: Idle)...");
				
				break;
			case TRANSPORT_DOWNLOADING:
                Logger.str("In Transport State: Downloading.");
                
            	// The guard avoids division by zero; the percentage uses long integer division,
            	// e.g. 512 of 2048 logs 25.
            	if (currentLocation >= 0 && finalLocation > 0)
                {
                	Logger.str("Download progress:" + (int)(100*currentLocation/finalLocation));
                }
				
				break;
			case UNRECOGNIZED:
            	Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
            	
				break;

				default:
		            Logger.str("Unknown ANT-FS State Code Received: " + antFsState);
		            
					break;
			}
        	
        }
    };

	/********************************************************************************************/  

    //Legacy Heart Rate Pcc Code
    
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> mHeartRatePluginAccessListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>()
    {
    	
    	@Override
        public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode,DeviceState initialDeviceState)
        {
       	 Logger.str("mHeartRatePluginAccessListener::onResultReceived");
            // Same pairing gate as the blood-pressure receiver: any non-SUCCESS code while pairing
            // ends with OnPairResult(false).
            if ( m_bPairing && resultCode != RequestAccessResult.SUCCESS ) {
            	Logger.str("Heart rate pairing failed: " + resultCode);
            	m_bPairing = false;
            	OnPairResult(false);
            	return;
            }
            switch(resultCode)
            {
                case SUCCESS:
                    hrPcc  = result;
                    Logger.str(result.getDeviceName() + ": " + initialDeviceState);
                    
           	        // Pairing success keeps hrPcc set but subscribes to nothing and does not call
           	        // OnConnected.
           	        if ( m_bPairing ) {
        	        	Logger.str("Heart rate pairing success");
           	    		m_bPairing = false;
            	    	OnPairResult(true);
            	    	
            	    	return;
        	        }
                    
                    if (hrPcc != null) {
                    	OnConnected();
                    	
                    	// Six subscriptions. Heart rate, R-R interval, version/model and
                    	// manufacturer/serial events produce packets; page 4 data and operating
                    	// time are only logged.
                    	hrPcc.subscribeHeartRateDataEvent(mHRDataReceiver);
                    	hrPcc.subscribeCalculatedRrIntervalEvent(mRRDataReceiver);
                    	hrPcc.subscribePage4AddtDataEvent(mHRAdditionalPageReceiver);
                    	hrPcc.subscribeManufacturerAndSerialEvent(mHRManufacturerReceiver);
                    	hrPcc.subscribeVersionAndModelEvent(mHRVersionModelReceiver);
                    	hrPcc.subscribeCumulativeOperatingTimeEvent(mHRCumulativeTimeReceiver);
                    	
                    	Logger.str("HR data subscribed");
                    }
                    
                    break;

                case CHANNEL_NOT_AVAILABLE:
                	Logger.str("CHANNEL_NOT_AVAILABLE");
                	break;
                case OTHER_FAILURE:
                    Logger.str("OTHER_FAILURE");
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    Logger.str("DEPENDENCY_NOT_INSTALLED");
                    break;
                case USER_CANCELLED:
                    Logger.str("USER_CANCELLED.");
                    break;
                case UNRECOGNIZED:
                	Logger.str("UNRECOGNIZED");
                	break;
                // Unlike the blood-pressure receiver, SEARCH_TIMEOUT and the other unlisted codes
                // land here and are only logged, with no disconnect.
                default:
                	Logger.str("default");
                break;
            }
        }
    };
    
    /**
     * Logs state changes and disconnects when the device is dead
     */
    
    
    AntPluginPcc.IDeviceStateChangeReceiver mHeartRateDeviceStateChangeListener = new AntPluginPcc.IDeviceStateChangeReceiver(){

        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
        	Logger.str("mHeartRateDeviceStateChangeListener::onDeviceStateChange::" + (newDeviceState.toString()));
            // A dead heart-rate device runs the full OnDisconnected, which releases every Pcc and
            // notifies native.
            if(newDeviceState == DeviceState.DEAD)
            {
            	OnDisconnected();
            }
        }
    };
    
    
    /**
     * Receives heart rate data and forwards it to the listener
     */
    AntPlusHeartRatePcc.IHeartRateDataReceiver mHRDataReceiver = new AntPlusHeartRatePcc.IHeartRateDataReceiver()
    {
    	
        @Override
        public void onNewHeartRateData(final long estTimestamp, 
                                       final EnumSet<EventFlag> eventFlags, 
                                       final int computedHeartRate,
                                       final long heartBeatCount,
                                       final BigDecimal heartBeatEventTime, 
                                       final AntPlusHeartRatePcc.DataState dataState)
        {
        	Logger.str("HR Data: " + computedHeartRate + "; counter:" + heartBeatCount);

		    // 18 bytes: 'D' tag (2), heart rate int (4), beat count long (8), data-state ordinal
		    // int (4). The ordinal depends on the enum's declaration order in the plugin library.
		    ByteBuffer buffer = ByteBuffer.allocate(18);
		    buffer.putChar('D').putInt(computedHeartRate).putLong(heartBeatCount).putInt(dataState.ordinal());
		    
		    if ( dataState == AntPlusHeartRatePcc.DataState.UNRECOGNIZED )
		    	Logger.str("ATTENTION: You should update the PCC or ant lib!");
		    
		    onRead(buffer.array(), 18);
		    
        }
    };
        
    /**
     * Receives sensor calculated R-R interval and forwards it to the listener
     */
    AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver mRRDataReceiver = new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver()
    {
    	
        @Override
        public void onNewCalculatedRrInterval(long estTimestamp,   
                                   EnumSet<EventFlag> eventFlags, 
                                   BigDecimal rrInterval,
                                   AntPlusHeartRatePcc.RrFlag dataFlag)
        {
        	Logger.str("R-R data: " + rrInterval + "; flag:" + dataFlag);

		    // 14 bytes: 'R' tag, interval as a long, flag ordinal as an int. longValue drops the
		    // fraction, e.g. 812.5 is sent as 812.
		    ByteBuffer buffer = ByteBuffer.allocate(14);
		    buffer.putChar('R').putLong(rrInterval.longValue()).putInt(dataFlag.ordinal());
		    
		    if ( dataFlag == AntPlusHeartRatePcc.RrFlag.UNRECOGNIZED )
		    	Logger.str("ATTENTION: You should update the PCC or ant lib!");
		    
		    onRead(buffer.array(), 14);
        }
    };
    
    /**
     * Receives the timestamp of the previous to last heart beat event and logs it
     */
    AntPlusHeartRatePcc.IPage4AddtDataReceiver mHRAdditionalPageReceiver = new AntPlusHeartRatePcc.IPage4AddtDataReceiver()
    {

        // Only logged; no packet is sent for page 4 data.
        @Override
        public void onNewPage4AddtData(final long estTimestamp, 
                           final EnumSet<EventFlag> eventFlags, 
                           final int page4Addt,
                           final BigDecimal timestampOfPreviousToLastHeartBeatEvent)
        {
        	Logger.str("TimestampOfPreviousToLastHeartBeatEvent:" + timestampOfPreviousToLastHeartBeatEvent);
        }
    };

    
    /**
     * Receives working time information
     */
    AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver mHRCumulativeTimeReceiver = new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
		
		@Override
		public void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags,
				long rawTimestamp) {
			Logger.str("Working time is " + rawTimestamp); 
		}
	};
    
	/**
	 * Receives the Hardware/Software Version and Model Number
	 */
    AntPlusLegacyCommonPcc.IVersionAndModelReceiver mHRVersionModelReceiver = new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
		
		@Override
		public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags,
				int hardwareVersion, int softwareVersion, int modelNum) {
			Logger.str("Hardware:" + hardwareVersion + "; Software:" + softwareVersion + "; Model:" + modelNum); 

		    // 14 bytes: 'V' tag, then three 4-byte ints in hardware, software, model order.
		    ByteBuffer buffer = ByteBuffer.allocate(14);
			buffer.putChar('V').putInt(hardwareVersion).putInt(softwareVersion).putInt(modelNum);
			
		    onRead(buffer.array(), 14);
		}
	};
    /**
     * Manufacturer and Serial Number
     */
    AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver mHRManufacturerReceiver = new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
		
		@Override
		public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
				int manufacturerID, int serialNumber) {
			
			Logger.str("ManufacturerID:" + manufacturerID + "; serial:" + serialNumber); 

		    // This 10-byte packet shares the 'M' tag with the 20-byte weight and 32-byte
		    // blood-pressure packets but carries only the manufacturer and serial ints.
		    ByteBuffer buffer = ByteBuffer.allocate(10);
			buffer.putChar('M').putInt(manufacturerID).putInt(serialNumber);
			
		    onRead(buffer.array(), 10);
		}
	};
    
    /********************************************************************************************/  

    
    
    // Weight Pcc - start

    AntPluginPcc.IPluginAccessResultReceiver<AntPlusWeightScalePcc> mWeightScalesPluginAccessListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusWeightScalePcc>()
    {
        @Override
        public void onResultReceived(AntPlusWeightScalePcc result, RequestAccessResult resultCode,DeviceState initialDeviceState)
        {
       	 Logger.str("mWeightScalesPluginAccessListener::onResultReceived, result = " + resultCode);
            // a search timeout is tried again below, pairing too
            if ( m_bPairing && resultCode != RequestAccessResult.SUCCESS && resultCode != RequestAccessResult.SEARCH_TIMEOUT ) {
            	Logger.str("Weight scale pairing failed: " + resultCode);
            	m_bPairing = false;
            	OnPairResult(false);
            	return;
            }
            switch(resultCode)
            {
                case SEARCH_TIMEOUT:
                	Logger.str("SEARCH_TIMEOUT, try again");
                	// Reissues access with the stored device number and the same two receivers.
                	// Nothing caps the attempts, so each timeout starts another search until a
                	// different code arrives, in pairing mode too.
                	AntPlusWeightScalePcc.requestAccess(mContext, m_nIntAddress, 0, mWeightScalesPluginAccessListener, mWeightScalesDeviceStateChangeListener);
                	break;
                case SUCCESS:
                    wsPcc  = result;
                    Logger.str(result.getDeviceName() + ": " + initialDeviceState);
                    
        	        // Pairing success reports true and leaves wsPcc set, without subscribing to
        	        // broadcasts or requesting capabilities.
        	        if ( m_bPairing ) {
        	    		OnPairResult(true);
        	    		m_bPairing = false;
            	    	
            	    	return;
        	        }
                    
                    if (wsPcc != null) {
                    	OnConnected();
                    	
                    	// Body-weight broadcasts start flowing as 'E' packets; the capabilities
                    	// request answers once, through mWSCapabilitiesReceiver, with a 'C'
                    	// packet.
                    	subscribeToWeightScaleEvents(wsPcc);
                    	Logger.str("request capabilities result = " + wsPcc.requestCapabilities(mWSCapabilitiesReceiver));
                    }
                    
                    break;

                case CHANNEL_NOT_AVAILABLE:
                	Logger.str("CHANNEL_NOT_AVAILABLE");
                	break;
                case OTHER_FAILURE:
                    Logger.str("OTHER_FAILURE");
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    Logger.str("DEPENDENCY_NOT_INSTALLED");
                    break;
                case USER_CANCELLED:
                    Logger.str("USER_CANCELLED.");
                    break;
                case UNRECOGNIZED:
                	Logger.str("UNRECOGNIZED");
                	break;
                default:
                	Logger.str("default");
                break;
            }
        }
    };
    
    AntPlusWeightScalePcc.ICapabilitiesRequestFinishedReceiver mWSCapabilitiesReceiver = new 
    AntPlusWeightScalePcc.ICapabilitiesRequestFinishedReceiver() {
		
		@Override
		public void onCapabilitiesRequestFinished(long estTimestamp,
				EnumSet<EventFlag> eventFlags,
				AntPlusWeightScalePcc.WeightScaleRequestStatus requestStatus, int userProfileId,
				boolean bHistorySupport,
				boolean bUserProfileExchangeSupport,
				boolean bUserProfileSelectionSupport) {
			
			Logger.str("AntPlusWeightScalePcc.ICapabilitiesRequestFinishedReceiver::onCapabilitiesRequestFinished()");
			Logger.str("bHistorySupport = " + bHistorySupport + "; bUserProfileExchangeSupport = " + bUserProfileExchangeSupport);

			// Building a binary package with specified information, '1' means supported
			ByteBuffer buffer = ByteBuffer.allocate(6);
			// 6 bytes: tag, then history support, then profile exchange support, each a 2-byte
			// value from putBool; userProfileId and profile-selection support are not sent.
			buffer.putChar('C');
			putBool(buffer, bHistorySupport);
			putBool(buffer, bUserProfileExchangeSupport);
			
			
			onRead(buffer.array(), 6);
		}
	};
	
	AntPlusWeightScalePcc.IBasicMeasurementFinishedReceiver mWSBasicMeasurementFinishedReceiver = new AntPlusWeightScalePcc.IBasicMeasurementFinishedReceiver() {

		@Override
		public void onBasicMeasurementFinished(long estTimestamp,
				EnumSet<EventFlag> eventFlags,
				AntPlusWeightScalePcc.WeightScaleRequestStatus requestStatus, BigDecimal bodyWeight) {
			
			Logger.str("onBasicMeasurementFinished: timestamp = " + estTimestamp + "; weight = " + bodyWeight);

	        // Statuses other than SUCCESS and FAIL_NOT_SUPPORTED are only logged; this receiver
	        // never sends a failure packet, unlike the advanced receiver's 'F'.
	        if (requestStatus == AntPlusWeightScalePcc.WeightScaleRequestStatus.FAIL_NOT_SUPPORTED) {
				Logger.str("Basic measurement is not supported by this device");
	        }
	        else if (requestStatus == AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS) {
				
				// Weight is sent in truncated tenths: 72.38 gives 723.8, and intValue gives 723.
				Float result = bodyWeight.floatValue() * 10;
			    GregorianCalendar cal = new GregorianCalendar();
			    cal.setTimeInMillis(estTimestamp);
		 	    
			    // 20 bytes: tag (2), weight int (4), year int (4), five shorts (10). estTimestamp
			    // is read as epoch milliseconds and split in the default time zone.
			    ByteBuffer buffer = ByteBuffer.allocate(20);
			    buffer.putChar('M').putInt(result.intValue()).
			    putInt(cal.get(Calendar.YEAR)).putShort((short) cal.get(Calendar.MONTH)).
			    putShort((short) cal.get(Calendar.DAY_OF_MONTH)).
			    putShort((short) cal.get(Calendar.HOUR_OF_DAY)).
			    putShort((short) cal.get(Calendar.MINUTE)).
			    putShort((short) cal.get(Calendar.SECOND));
				
				onRead(buffer.array(), 20);	        	
	        }
	        else {
		    	Logger.str("FAIL: " + requestStatus);
		    }
		}	
	};

	/**
	 * Writes zero when value equals errorCode and the value otherwise; exactly 4 bytes are always
	 * written, so the offsets that follow stay fixed.
	 */
	private void putIntOrZero(ByteBuffer buffer, int value, int errorCode) {
		
		if ( value != errorCode ) {
			buffer.putInt(value);
		}
	    else {
	    	buffer.putInt(0);
	    }
	}
	
	AntPlusWeightScalePcc.IAdvancedMeasurementFinishedReceiver mWSAdvancedMeasurementFinishedReceiver = 
			new AntPlusWeightScalePcc.IAdvancedMeasurementFinishedReceiver() {

		@Override
		public void onAdvancedMeasurementFinished(long estTimestamp,
				EnumSet<EventFlag> eventFlags,
				AntPlusWeightScalePcc.WeightScaleRequestStatus requestStatus,
				AntPlusWeightScalePcc.AdvancedMeasurement advancedMeasurementResults) {
			
			Logger.str("onAdvancedMeasurementFinished: timestamp = " + estTimestamp + "; measurement = " + advancedMeasurementResults);

	        //If the request status is not supported...
	        if(requestStatus == AntPlusWeightScalePcc.WeightScaleRequestStatus.FAIL_NOT_SUPPORTED){
	        	Logger.str("Advanced measurement is not supported by this device");
	        }

	        //if the request was successful, view the advanced measurement data
	        if(requestStatus == AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS) {
        	    // Weight and each component below are scaled by 10 and truncated to int.
        	    Float result = advancedMeasurementResults.bodyWeight.floatValue() * 10;
        	    GregorianCalendar cal = new GregorianCalendar();
        	    cal.setTimeInMillis(estTimestamp);
        	 	    
			    // 44 bytes: a 20-byte header laid out like the basic packet but tagged 'A', then
			    // six 4-byte ints: active metabolic rate, muscle mass, basal metabolic rate, body
			    // fat, bone mass and hydration, in that order.
			    ByteBuffer buffer = ByteBuffer.allocate(44);
			    buffer.putChar('A').putInt(result.intValue()).
			    		   putInt(cal.get(Calendar.YEAR)).putShort((short) cal.get(Calendar.MONTH)).
			    		   putShort((short) cal.get(Calendar.DAY_OF_MONTH)).
			    		   putShort((short) cal.get(Calendar.HOUR_OF_DAY)).
			    		   putShort((short) cal.get(Calendar.MINUTE)).
			    		   putShort((short) cal.get(Calendar.SECOND));
			    
			    // A component of -1 scales to -10 and is sent as 0; any other value, e.g. 25.3 as
			    // 253, is sent as it is.
			    putIntOrZero(buffer, (int) (advancedMeasurementResults.activeMetabolicRate.floatValue() * 10), -10);
			    putIntOrZero(buffer, (int) (advancedMeasurementResults.muscleMass.floatValue() * 10), -10);
			    putIntOrZero(buffer, (int) (advancedMeasurementResults.basalMetabolicRate.floatValue() * 10), -10);
			    putIntOrZero(buffer, (int) (advancedMeasurementResults.bodyFatPercentage.floatValue() * 10), -10);
			    putIntOrZero(buffer, (int) (advancedMeasurementResults.boneMass.floatValue() * 10), -10);
			    putIntOrZero(buffer, (int) (advancedMeasurementResults.hydrationPercentage.floatValue() * 10), -10);
			    
			    Logger.str("Advanced measurement details: " + result + "; " +
						   advancedMeasurementResults.activeMetabolicRate + "; " +
						   advancedMeasurementResults.muscleMass + "; " +
						   advancedMeasurementResults.basalMetabolicRate + "; " +
						   advancedMeasurementResults.bodyFatPercentage + "; " +
						   advancedMeasurementResults.boneMass + "; " +
						   advancedMeasurementResults.hydrationPercentage);
    			    
				onRead(buffer.array(), 44);	        	
	        }
	        else
	        {
		    	Logger.str("FAIL: " + requestStatus);

			    // 4-byte 'F' packet carrying the request status int cut to a short.
			    // FAIL_NOT_SUPPORTED also takes this path after its own log line.
			    ByteBuffer buffer = ByteBuffer.allocate(4);
			    buffer.putChar('F').putShort((short) requestStatus.getIntValue());
			    
				onRead(buffer.array(), 4);
	        }
		}
	};
	
	/**
	 * Completion of requestDownloadAllHistory from MakeWeightAction. Only authentication rejection
	 * disconnects, and nothing follows a success.
	 */
	AntPlusWeightScalePcc.IDownloadAllHistoryFinishedReceiver mWSAllHistoryDownloadReceiver
												= new AntPlusWeightScalePcc.IDownloadAllHistoryFinishedReceiver() {
		
		@Override
		public void onDownloadAllHistoryFinished(AntFsRequestStatus status) {
			
	        switch(status)
	        {
	            case SUCCESS:
	            	Logger.str("DownloadAllHistory finished successfully.");
	                break;
	            case FAIL_ALREADY_BUSY_EXTERNAL:
	            	Logger.str("DownloadAllHistory failed, device busy.");
	                break;
	            case FAIL_DEVICE_COMMUNICATION_FAILURE:
	            	Logger.str("DownloadAllHistory failed, communication error.");
	                break;
	            case FAIL_AUTHENTICATION_REJECTED:
	            	Logger.str("DownloadAllHistory failed, authentication rejected.");
	                OnDisconnected();
	                break;
	            case FAIL_DEVICE_TRANSMISSION_LOST:
	            	Logger.str("DownloadAllHistory failed, transmission lost.");
	                break;
	            case UNRECOGNIZED:
	            	Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
	                break;
	            default:
	                break;
	        }			
		}
	};

	FitFileCommon.IFitFileDownloadedReceiver mWSFitFileDownloadReceiver = new
	FitFileCommon.IFitFileDownloadedReceiver() {
		
		@Override
		public void onNewFitFileDownloaded(FitFileCommon.FitFile fitFile) {
			
			InputStream inputStream = fitFile.getInputStream();
			
	        // Same integrity check and rewind as the blood-pressure FIT receiver; a failed check
	        // drops the whole file.
	        if(!new Decode().checkFileIntegrity(inputStream))
	        {
	        	Logger.str("FIT file integrity check failed.");
	            return;
	        }
	        
	        // Reset the input stream after the integrity check
	        try
	        {
	            inputStream.reset();
	        } 
	        catch (IOException ex) 
	        {

	        }
	        
	        // The file-id and user-profile listeners only log, and neither is added to the
	        // broadcaster below.
	        FileIdMesgListener idListener = new FileIdMesgListener() {
				
				@Override
				public void onMesg(FileIdMesg mesg) {
		        	Logger.str("FileIdMesgListener::onMessage");
				}
			};
	        
	        UserProfileMesgListener userProfileListener = new UserProfileMesgListener() {
				
				@Override
				public void onMesg(UserProfileMesg mesg) {
		        	Logger.str("UserProfileMesg::onMessage");
				}
			};
			
			WeightScaleMesgListener weightListener = new WeightScaleMesgListener() {

				@Override
				public void onMesg(WeightScaleMesg mesg) { 

		        	Logger.str("WeightScaleMesgListener::onMessage");
		        	if(mesg == null)
		        	{
		        		Logger.str("Empty message!");		        		
		        		return;
		        	}
		        	else {
		        		try {
				            // A missing weight leaves mass null, so the multiplication below
				            // throws; the catch then skips the message.
				            Float mass = mesg.getWeight();
				            
				            DateTime ts = mesg.getTimestamp();
				            GregorianCalendar cal = new GregorianCalendar();
				            cal.setTime(ts.getDate());

				            Logger.str("weight = " + mass);
				            
				            // Same 20-byte 'M' layout as the basic measurement packet, with weight
				            // in truncated tenths.
				            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(20);
				            buffer.putChar('M').putInt(Float.valueOf(mass * 10).intValue()).
				                   putInt(cal.get(Calendar.YEAR)).putShort((short) cal.get(Calendar.MONTH)).
				                   putShort((short) cal.get(Calendar.DAY_OF_MONTH)).
				                   putShort((short) cal.get(Calendar.HOUR_OF_DAY)).
				                   putShort((short) cal.get(Calendar.MINUTE)).
				                   putShort((short) cal.get(Calendar.SECOND));
				            
				            onRead(buffer.array(), 20);
		        		} catch(Exception ex) {
		        			Logger.str("Not full message, skip");
		        		}
		        	}
		        }
			};
			
			// Packs exactly like the blood-pressure file's device-info listener: a 24-byte 'I'
			// packet with missing fields as zero.
			DeviceInfoMesgListener deviceInfoListener = new DeviceInfoMesgListener() {
		    	@Override
		        public void onMesg(DeviceInfoMesg mesg)
		        {                
		        	Logger.str("DeviceInfoMesgListener::New Message");
		        	
		            Short shBatteryStatus = mesg.getBatteryStatus();
		            Long lSerialNumber = mesg.getSerialNumber();
		            
		            Integer nManufacturerId = mesg.getManufacturer();
		            Short shDeviceType = mesg.getDeviceType();
		            Short shHardwareVersion = mesg.getHardwareVersion();
		            Float flSoftwareVersion = mesg.getSoftwareVersion();

		            String strMsg = "---Device Info Message---" 
						+ "\nBatteryStatus:" + (shBatteryStatus != null ? BatteryStatus.getValueFromInt(shBatteryStatus) : null)
						+ "\nBattery:" + shBatteryStatus 
						+ "\nSerial:" + lSerialNumber
					    + "\nManufacturer:" + nManufacturerId
					    + "\nDevice type:"  + shDeviceType
					    + "\nHardware:" + shHardwareVersion
					    + "\nSoftware:" + flSoftwareVersion;
		            
		            Logger.str(strMsg);

					java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(24);
			        buffer.putChar('I');
				    
			        // battery status
			        if ( shBatteryStatus != null )
						buffer.putShort(shBatteryStatus);
				    else
				    	buffer.putShort((short) 0);


			        // device type
				    if ( shDeviceType != null )
				    	buffer.putShort(shDeviceType);
				    else
				    	buffer.putShort((short) 0);

				    // hardware version
				    if ( shHardwareVersion != null )
				    	buffer.putShort(shHardwareVersion);
				    else
				    	buffer.putShort((short) 0);
			        
				    // manufacturer id
				    if ( nManufacturerId != null )
				        buffer.putInt(nManufacturerId);
				    else
				    	buffer.putInt(0);

				    if ( flSoftwareVersion != null )
				        buffer.putInt( (int) flSoftwareVersion.floatValue());
				    else
				    	buffer.putInt(0);
				    
				    if ( lSerialNumber != null )
				        buffer.putLong(lSerialNumber);
				    else
				    	buffer.putLong(0);
				    
				    onRead(buffer.array(), 24);
				}
			};
			
			// Weight and device-info messages are routed; a FitRuntimeException stops decoding and
			// is logged.
			MesgBroadcaster broadcaster = new MesgBroadcaster();
			broadcaster.addListener(weightListener);
			broadcaster.addListener(deviceInfoListener);
			
	        try
	        {
	            broadcaster.run(inputStream);
	        }
	        catch (FitRuntimeException e)
	        {
	            Logger.err("BloodPressureSampler: Error decoding FIT file", e);
	        }

		}
	};

	/**
	 * Progress of the weight-scale history download, with the same logging and percentage rule as
	 * mBPFsProgressUpdateReceiver.
	 */
	AntFsCommon.IAntFsProgressUpdateReceiver mWSFsProgressUpdateReceiver = new AntFsCommon.IAntFsProgressUpdateReceiver()
    {
        @Override
        public void onNewAntFsProgressUpdate(final AntFsState antFsState, final long currentLocation, final long finalLocation)
        {
        	switch (antFsState) {
			case LINK_REQUESTING_LINK:
	        	Logger.str("In Link State: Requesting Link.");
	        	
				break;
			case AUTHENTICATION:
	            Logger.str("In Authentication State.");
				
				break;
			case AUTHENTICATION_REQUESTING_PAIRING:
	            Logger.str("In Authentication State: User Pairing Requested.");
				
				break;
			case TRANSPORT_IDLE:
                Logger.str("Requesting download (In Transport State: Idle)...");
				
				break;
			case TRANSPORT_DOWNLOADING:
                Logger.str("In Transport State: Downloading.");
                
            	if (currentLocation >= 0 && finalLocation > 0)
                {
                	Logger.str("Download progress:" + (int)(100*currentLocation/finalLocation));
                }
				
				break;
			case UNRECOGNIZED:
            	Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
            	
				break;

				default:
		            Logger.str("Unknown ANT-FS State Code Received: " + antFsState);
		            
					break;
			}
        	
        }
    };

    /**
     * Logs state changes and drops the weight scale Pcc when the device is dead
     */
    AntPluginPcc.IDeviceStateChangeReceiver mWeightScalesDeviceStateChangeListener = new AntPluginPcc.IDeviceStateChangeReceiver(){

        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
        	Logger.str("mWeightScalesDeviceStateChangeListener::onDeviceStateChange::" + (newDeviceState.toString()));
            // Only the field is cleared: later write() calls log "Pcc is null", and native gets no
            // disconnect callback.
            if(newDeviceState == DeviceState.DEAD)
            {
            	wsPcc = null;
            }
        }
    };
    
    
	/**
	 * This is the internal listener for the weight scale.
	 * @param asc weight scale derived from the PCC base class.
	 */
	void subscribeToWeightScaleEvents(final AntPlusWeightScalePcc asc)
	{
		// The broadcast receiver is anonymous and not kept, so it stays registered with the Pcc.
		// It is registered only after a non-pairing SUCCESS.
		asc.subscribeBodyWeightBroadcastEvent(new AntPlusWeightScalePcc.IBodyWeightBroadcastReceiver() {
			@Override
			public void onNewBodyWeightBroadcast(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusWeightScalePcc.BodyWeightStatus bodyWeightStatus, BigDecimal bodyWeight) {
				Logger.str("bodyWeightStatus = " + bodyWeightStatus);

				// Non-VALID statuses are logged, never sent, and do not update the last reported
				// value.
				if (bodyWeightStatus == AntPlusWeightScalePcc.BodyWeightStatus.VALID) {
					// skip values equal to the last reported broadcast
					if ( m_bdLastSuccessfulBroadcast.multiply(new BigDecimal(10)).longValue() != bodyWeight.multiply(new BigDecimal(10)).longValue() ) {
						// Storing the weight makes it the reference for later broadcasts: with
						// 72.34 stored, a later 72.38 also gives 723 and is skipped, while 72.41
						// gives 724 and is sent. Since the field starts at zero, the first valid
						// weight is sent unless it is below 0.1.
						m_bdLastSuccessfulBroadcast = bodyWeight;

					    java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(10);
					    // 10 bytes: 'E' tag and weight in tenths as a long.
					    buffer.putChar('E').putLong(bodyWeight.multiply(new BigDecimal(10)).longValue());
					    
					    onRead(buffer.array(), 10);					
					}
				}
				else {
					Logger.str("Invalid body weight event");
					Logger.str("Status = " + bodyWeightStatus);
				}
			}
		});
	}
    
    // Weight Pcc - end
	
	
	private void putBool(ByteBuffer buffer, boolean  b) {
		// Booleans travel as 2-byte values, so each flag in the 'C' packet has the same width.
		if ( b == true )
			buffer.putShort((short) 1);
		else
			buffer.putShort((short) 0);
	}
}
