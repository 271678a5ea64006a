/*
 * Collects accelerometer, location and NMEA data alongside UV records and appends them to a CSV
 * log and an NMEA text log in a fixed sdcard folder. register starts the location and
 * accelerometer listeners and opens both files, and the listener classes then write straight into
 * the package-visible fields. applyRecord copies a record into logValues and extraValues, and
 * flushLog turns the current state into one CSV row. register must run before flushLog, because
 * sensorValues is only allocated there. stop unregisters the listeners, clears state and closes
 * both files.
 */
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

class UvRecorder {
    private static final int stateSlot0 = 0;
    private static final int stateSlot1 = 1;
    private static final int stateSlot2 = 2;
    private static final int stateSlot3 = 3;
    private static final int stateSlot4 = 4;
    private static final int stateSlot5 = 5;
    private static final int stateSlot6 = 6;
    private static final int stateSlot7 = 7;
    private static final int stateSlot8 = 8;
    private static final int stateSlot9 = 9;
    private static final int stateSlot10 = 10;
    private static final int stateSlot11 = 11;
    private static final int stateSlot12 = 12;
    private static final int stateSlot13 = 13;
    private static final int stateSlot14 = 14;
    private static final int valueSlot0 = 0;
    private static final int valueSlot1 = 1;
    private static final int valueSlot2 = 2;
    private static final int valueSlot3 = 3;
    private static final int valueSlot4 = 4;
    private static final int valueSlot5 = 5;
    private static final int valueSlot6 = 6;
    private static final int valueSlot7 = 7;
    private static final int valueSlot8 = 8;
    private static final int valueSlot9 = 9;
    private static final int valueSlot10 = 10;
    private static final int valueSlot11 = 11;
    private static final int valueSlot12 = 12;
    private static final int valueSlot13 = 13;
    static final String logTag = "MaximUVTest";
    private Context context;
    private LocationManager locationManager;
    /**
     * Static, so every instance shares whichever SensorManager a constructor assigned last.
     */
    private static SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Holds two entries: the latest accelerometer event timestamp, and a copy of it made after the
     * tilt is recomputed.
     */
    long[] timestamps;
    float[] sensorValues;
    /**
     * Degrees from computeTiltDegrees, written to the TiltZ column.
     */
    float tiltAngle;
    /**
     * Indexes providerNames for the Location_Type column; values 1 and 2 also decide which
     * location listener may record a fix.
     */
    int locationMode;
    /**
     * Once true, the GPS and network listeners ignore further updates until register or reset sets
     * it false again.
     */
    boolean hasFix;
    Location gpsLocation;
    Location networkLocation;
    private Location passiveLocation;
    private Location manualLocation;
    private String[] providerNames;
    private int logIndex;
    private final boolean loggingEnabled;
    private LogWriter uvLogWriter;
    private final boolean nmeaEnabled;
    LogWriter nmeaLogWriter;
    private String deviceId;
    private String telephonyServiceName;
    private float devicePressure;
    private float intervalTime;
    private boolean debugMode;
    /**
     * Slots: 0 is the UV counter, 1 and 2 the latitude and longitude in use, 3 altitude, 4 UV
     * temperature, 5 HR, 6 gesture, 7 to 9 values copied from the record, 11 AP temperature, 12
     * date and 13 time.
     */
    float[] logValues;
    /**
     * Only slots 1 and 5 to 12 are filled, by applyRecord. They are logged as UV_Index, FOV and
     * the TimeZone to DayLightSaving columns.
     */
    private float[] extraValues;
    public SensorEventListener sensorListener;
    public LocationListener gpsListener;
    public LocationListener networkListener;
    public GpsStatus.NmeaListener nmeaListener;

    public UvRecorder(Context context) {
        this.context = null;
        this.locationManager = null;
        this.accelerometer = null;
        this.timestamps = null;
        this.sensorValues = null;
        this.tiltAngle = 0.0f;
        this.locationMode = 0;
        this.hasFix = false;
        this.gpsLocation = null;
        this.networkLocation = null;
        this.passiveLocation = null;
        this.manualLocation = null;
        this.providerNames = null;
        this.logIndex = 0;
        this.loggingEnabled = true;
        this.uvLogWriter = null;
        this.nmeaEnabled = true;
        this.nmeaLogWriter = null;
        this.deviceId = null;
        this.telephonyServiceName = new String("phone");
        this.devicePressure = 0.0f;
        this.intervalTime = 0.0f;
        this.debugMode = false;
        this.logValues = new float[14];
        this.extraValues = new float[13];
        this.sensorListener = new OrientationListener(this);
        this.gpsListener = new GpsLocationListener(this);
        this.networkListener = new NetworkLocationListener(this);
        this.nmeaListener = new NmeaSentenceListener(this);
        this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (this.uvLogWriter == null) {
            this.uvLogWriter = new LogWriter();
        }
        if (this.nmeaLogWriter == null) {
            this.nmeaLogWriter = new LogWriter();
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(this.telephonyServiceName);
        this.deviceId = telephonyManager.getDeviceId();
        if (this.providerNames == null) {
            // Index 0 is left null, so a locationMode of 0 prints "null" in the Location_Type
            // column.
            this.providerNames = new String[6];
            this.providerNames[1] = new String("GPS");
            this.providerNames[2] = new String("NLP");
            this.providerNames[3] = new String("Passive");
            this.providerNames[4] = new String("Manual");
            this.providerNames[5] = new String("SamsungLoc");
        }
    }

    /**
     * Chooses the first unused index and sets logIndex as a side effect, which createNmeaLogFile
     * relies on.
     */
    private void createUvLogFile(boolean debugMode) {
        String name = "/mnt/sdcard/MaximUVTestLog/";
        String filename = null;
        File dir = new File(name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // pick the first index whose file does not exist yet
        for (this.logIndex = 0; ; this.logIndex++) {
            if (!debugMode) {
                // If files 00 and 01 already exist, index 02 is chosen; %02d widens to three
                // digits once the index passes 99.
                filename = String.format("%s%s_MaximUVLog_%02d.csv", name, this.deviceId, Integer.valueOf(this.logIndex));
            } else if (debugMode) {
                filename = String.format("%sUXScenarioTest_%s_MaximUVLog_%02d.csv", name, this.deviceId, Integer.valueOf(this.logIndex));
            }
            File file = new File(filename);
            if (!file.exists()) {
                // The header is written only here, so each new file gets it exactly once at the
                // top.
                this.uvLogWriter.open(filename);
                String header = String.format("IntervalTime,UV_Counter,HR,Gest,FOV,UV_Temper,UV_Index,Device_Pressure,GPS_Latitude,GPS_Logitude,NLP_Latitude,NLP_Logitude,Passive_Latitude,Passive_Logitude,Manual_Latitude,Manual_Logitude,Location_Type,Using_Latitude,Using_Longitude,Using_Altitude,Month,Day,Hour,Minute,Sec,AccX,AccY,AccZ,TiltZ,TimeZone,SolarAltitude,SolarAzimuth,SolarDistance,Ascension,Declination,DayLightSaving,LogDate,LogTime,APTemper", new Object[0]);
                this.uvLogWriter.writeLine(header);
                return;
            }
        }
    }

    /**
     * Reuses the logIndex left by createUvLogFile without probing for a free name, so it must run
     * after that method; both logs then carry the same index.
     */
    private void createNmeaLogFile(boolean debugMode) {
        String name = "/mnt/sdcard/MaximUVTestLog/";
        String filename = null;
        File dir = new File(name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!debugMode) {
            filename = String.format("%s%s_NmeaLog_%02d.txt", name, this.deviceId, Integer.valueOf(this.logIndex));
        } else if (debugMode) {
            filename = String.format("%sUXScenarioTest_%s_NmeaLog_%02d.txt", name, this.deviceId, Integer.valueOf(this.logIndex));
        }
        this.nmeaLogWriter.open(filename);
    }

    /**
     * ensureLocations runs first because getLastKnownLocation in register may have left
     * passiveLocation null.
     */
    private void reset() {
        this.hasFix = false;
        ensureLocations();
        this.gpsLocation.reset();
        this.networkLocation.reset();
        this.passiveLocation.reset();
        this.manualLocation.reset();
        for (int i = 0; i < this.logValues.length; i++) {
            this.logValues[i] = 0.0f;
        }
        for (int i = 0; i < this.extraValues.length; i++) {
            this.extraValues[i] = 0.0f;
        }
    }

    /**
     * Columns follow the header order in createUvLogFile. Calendar months are zero-based, hence
     * the +1. LogDate adds 2000 to the stored date value.
     */
    private void writeLogLine() {
        // Guards every location read below, since any of the four fields may still be null.
        ensureLocations();
        Calendar calendar = Calendar.getInstance();
        String out = String.format("%.3f,%.0f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%s,%f,%f,%f,%02d,%02d,%02d,%02d,%02d,%.05f,%.05f,%.05f,%.02f,%.2f,%.3f,%.2f,%.2f,%.3f,%.3f,%.1f,%.0f,%.0f,%.3f", Float.valueOf(this.intervalTime), Float.valueOf(this.logValues[0]), Float.valueOf(this.logValues[5]), Float.valueOf(this.logValues[6]), Float.valueOf(this.extraValues[5]), Float.valueOf(this.logValues[4]), Float.valueOf(this.extraValues[1]), Float.valueOf(this.devicePressure), Double.valueOf(this.gpsLocation.getLatitude()), Double.valueOf(this.gpsLocation.getLongitude()), Double.valueOf(this.networkLocation.getLatitude()), Double.valueOf(this.networkLocation.getLongitude()), Double.valueOf(this.passiveLocation.getLatitude()), Double.valueOf(this.passiveLocation.getLongitude()), Double.valueOf(this.manualLocation.getLatitude()), Double.valueOf(this.manualLocation.getLongitude()), this.providerNames[this.locationMode], Float.valueOf(this.logValues[1]), Float.valueOf(this.logValues[2]), Float.valueOf(this.logValues[3]), Integer.valueOf(calendar.get(Calendar.MONTH) + 1), Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(calendar.get(Calendar.MINUTE)), Integer.valueOf(calendar.get(Calendar.SECOND)), Float.valueOf(this.sensorValues[0]), Float.valueOf(this.sensorValues[1]), Float.valueOf(this.sensorValues[2]), Float.valueOf(this.tiltAngle), Float.valueOf(this.extraValues[6]), Float.valueOf(this.extraValues[7]), Float.valueOf(this.extraValues[8]), Float.valueOf(this.extraValues[9]), Float.valueOf(this.extraValues[10]), Float.valueOf(this.extraValues[11]), Float.valueOf(this.extraValues[12]), Float.valueOf(this.logValues[12] + 2000.0f), Float.valueOf(this.logValues[13]), Float.valueOf(this.logValues[11]));
        this.uvLogWriter.writeLine(out);
    }

    private void ensureLocations() {
        if (this.gpsLocation == null) {
            this.gpsLocation = new Location("");
        }
        if (this.networkLocation == null) {
            this.networkLocation = new Location("");
        }
        if (this.passiveLocation == null) {
            this.passiveLocation = new Location("");
        }
        if (this.manualLocation == null) {
            this.manualLocation = new Location("");
        }
    }

    private void closeUvLog() {
        if (this.uvLogWriter != null) {
            this.uvLogWriter.close();
        }
    }

    private void closeNmeaLog() {
        if (this.nmeaLogWriter != null) {
            this.nmeaLogWriter.close();
        }
    }

    /**
     * Returns the negated angle, in degrees, between the acceleration vector and the device's x-y
     * plane. A reading of {0, 0, 9.81} gives asin(1) = 90, which is returned as −90.
     */
    final float computeTiltDegrees() {
        float norm = (float) Math.sqrt((this.sensorValues[0] * this.sensorValues[0]) + (this.sensorValues[1] * this.sensorValues[1]) + (this.sensorValues[2] * this.sensorValues[2]));
        return (float) (Math.toDegrees(Math.asin(this.sensorValues[2] / norm)) * (-1.0d));
    }

    /**
     * Listeners are removed before the files are closed. reset then zeroes the locations and
     * stored values, so a later register starts from empty state.
     */
    public void stop() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.gpsListener);
            this.locationManager.removeUpdates(this.networkListener);
            this.locationManager.removeNmeaListener(this.nmeaListener);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this.sensorListener);
        }
        reset();
        closeUvLog();
        closeNmeaLog();
    }

    /**
     * isDebug counts as debug only when it is exactly 1. In debug mode only the provider matching
     * locationType is requested: 1 starts GPS plus NMEA and 2 starts network. Otherwise GPS, NMEA
     * and network all start, whatever locationType is.
     */
    public void register(int locationType, boolean hasFix, int isDebug) {
        Log.d(logTag, String.format("MaximUV register lib[%d,%b,%d]", Integer.valueOf(locationType), Boolean.valueOf(hasFix), Integer.valueOf(isDebug)));
        this.locationMode = locationType;
        this.hasFix = hasFix;
        if (isDebug == 1) {
            this.debugMode = true;
        } else {
            this.debugMode = false;
        }
        ensureLocations();
        if (this.locationManager != null) {
            if (this.debugMode) {
                if (locationType == 1) {
                    // A minimum time and distance of zero ask for every update the provider
                    // delivers.
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this.gpsListener);
                    this.locationManager.addNmeaListener(this.nmeaListener);
                }
                if (locationType == 2) {
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this.networkListener);
                }
            } else {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this.gpsListener);
                this.locationManager.addNmeaListener(this.nmeaListener);
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this.networkListener);
            }
            // May be null when no passive fix is known; ensureLocations later replaces it with an
            // empty Location.
            this.passiveLocation = this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (this.locationMode == 4) {
            if (this.manualLocation == null) {
                Log.e(logTag, "Manual Location is null - usingDebugRegister");
            }
        }
        // Allocated on the first register and zeroed on every register.
        if (this.timestamps == null) {
            this.timestamps = new long[2];
        }
        this.timestamps[0] = 0;
        this.timestamps[1] = 0;
        if (this.sensorValues == null) {
            this.sensorValues = new float[3];
        }
        this.sensorValues[0] = 0.0f;
        this.sensorValues[1] = 0.0f;
        this.sensorValues[2] = 0.0f;
        this.tiltAngle = 0.0f;
        if (sensorManager != null) {
            sensorManager.registerListener(this.sensorListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The UV log must be created first because it picks the logIndex that the NMEA log reuses.
        createUvLogFile(this.debugMode);
        createNmeaLogFile(this.debugMode);
    }

    /**
     * Types 3 and 4 keep a copy of the location. Types 1, 2, 5 and unknown types store nothing,
     * but every type, including unknown ones, still overwrites the latitude and longitude in use.
     */
    public void setLocation(Location location, int locType) {
        switch (locType) {
            case 1:
            case 2:
                break;
            case 3:
                this.passiveLocation = new Location(location);
                break;
            case 4:
                this.manualLocation = new Location(location);
                break;
            case 5:
                break;
            default:
                Log.e(logTag, "Location Type is undefined.. - sendLocation");
                break;
        }
        this.logValues[1] = (float) location.getLatitude();
        this.logValues[2] = (float) location.getLongitude();
    }

    /**
     * extra needs at least 13 entries because index 12 is read. The latitude and longitude copied
     * here overwrite any fix that a listener stored.
     */
    public void applyRecord(UvRecord record, float[] extra) {
        this.logValues[0] = record.uvCounter;
        this.logValues[4] = record.uvTemperature;
        this.logValues[5] = record.heartRate;
        this.logValues[6] = record.gesture;
        this.logValues[7] = record.auxiliaryValue;
        this.logValues[8] = record.activeState;
        this.logValues[3] = record.altitude;
        this.logValues[9] = record.secondaryValue;
        this.logValues[1] = record.latitude;
        this.logValues[2] = record.longitude;
        this.logValues[12] = record.logDate;
        this.logValues[13] = record.logTime;
        this.logValues[11] = record.apTemperature;
        this.intervalTime = record.intervalTime;
        this.devicePressure = record.devicePressure;
        this.extraValues[5] = extra[5];
        this.extraValues[1] = extra[1];
        this.extraValues[6] = extra[6];
        this.extraValues[7] = extra[7];
        this.extraValues[8] = extra[8];
        this.extraValues[9] = extra[9];
        this.extraValues[10] = extra[10];
        this.extraValues[11] = extra[11];
        this.extraValues[12] = extra[12];
    }

    /**
     * Appends one row from whatever values are current.
     */
    public void flushLog() {
        writeLogLine();
    }

    /**
     * True after a GPS or network listener takes a fix, or when register was passed true.
     */
    public boolean isFixed() {
        return this.hasFix;
    }

    /**
     * Returns the value from whichever of setLocation, applyRecord or a location listener wrote
     * last, narrowed to float.
     */
    public float getLatitude() {
        return this.logValues[1];
    }

    public float getLongitude() {
        return this.logValues[2];
    }
}
