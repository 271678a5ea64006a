/*
 * Runs one UV measurement and reports it through a UvResultCallback. register() resets the per-run
 * state, starts the native algorithm when the JNI library is loaded, registers the UV and pressure
 * listeners (plus the tilt listener in measure modes 1 and 2), and requests a current location.
 * onSampleReady is the decision point. From the time between startNanos and nowNanos, and from
 * hasLocation, it picks a low-level shortcut, a full pass of runAlgorithm over the buffered
 * records, or a timeout report. Each path fills the shared UvResult before handing it to the
 * callback. unregister() undoes the registrations and zeroes the algorithm buffers, and register
 * must run before any finishing method because it creates record and sets callback.
 */
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import com.samsung.location.SCurrentLocListener;
import com.samsung.location.SLocationManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

class MaximUVSensor {
   private Context context;
   private SensorManager sensorManager;
   private Sensor uvSensor;
   private Sensor pressureSensor;
   private Sensor rotationSensor;
   UvResult record;
   private int sensorType;
   private int libraryType;
   private SLocationManager locationManager;
   /**
    * Fourteen-slot input handed to runAlgorithm. Slots 1 and 2 come from setLocation, slot 9 from
    * setSupported, and slot 10 is forced to 0 before every run. loadRecord overwrites the other
    * slots for each sample.
    */
   float[] algoInput;
   /**
    * Filled by runAlgorithm. Slot 1 is read as the UV index, and slots 7 and 8 are copied into the
    * result.
    */
   float[] algoOutput;
   boolean enabled;
   float devicePressure;
   int lookupMode;
   boolean hasLocation;
   float lastLevel;
   float elapsedSeconds;
   /**
    * Window bounds in milliseconds, set by register and compared with the elapsed time since
    * startNanos.
    */
   private int minTimeMs;
   private int maxTimeMs;
   long startNanos;
   long nowNanos;
   long lastNanos;
   /**
    * Buffer of UvSample entries that the finishing methods replay through the algorithm. It is
    * emptied by register, and by finishAll only when a location is known.
    */
   Vector records;
   UvSample resultRecord;
   private UvResultCallback callback;
   private int requestId;
   boolean pendingStop;
   int measureMode;
   private boolean resultSent;
   int counter;
   private int thermistorSource;
   TiltTracker tiltTracker;
   float[] sampleValues;
   /**
    * Four parallel slots. sampleLevels and sampleTimestamps hold a running maximum per slot and
    * column, with timestamps in seconds since startNanos.
    */
   boolean[] sampleDone;
   int[] sampleTimes;
   private float[][] sampleLevels;
   private float[][] sampleTimestamps;
   float[] levelSteps;
   /**
    * Set by register to 1000, 3000, 3000 and 5000, and compared with sampleTimes or elapsed
    * milliseconds.
    */
   float[] timeoutLimits;
   private boolean flushed;
   SsensorExtension extension;
   /**
    * Static and refreshed on every register. It gates every native call, so the last register
    * decides for all instances.
    */
   private static boolean nativeLoaded;
   private static final String THERMISTOR_PATH_PLATFORM = "/sys/devices/platform/sec-thermistor/temperature";
   private static final String THERMISTOR_PATH_CLASS = "/sys/class/sec/sec-thermistor/temperature";
   private static final int SLOT_A = 6;
   private static final int SLOT_B = 7;
   private static final int SLOT_C = 8;
   private static final int SLOT_D = 9;
   private static final int SLOT_E = 10;
   private static final int SLOT_F = 11;
   private static final int SLOT_G = 12;
   private static final int SLOT_H = 13;
   private static final int SLOT_I = 14;
   private static final int INDEX_J = 0;
   private static final int INDEX_K = 1;
   private static final int INDEX_L = 2;
   private static final int INDEX_M = 3;
   private static final int INDEX_N = 4;
   private static final int INDEX_O = 5;
   private static final int INDEX_P = 6;
   private static final int INDEX_Q = 7;
   private static final int INDEX_R = 8;
   private static final int INDEX_S = 9;
   private static final int INDEX_T = 10;
   private static final int INDEX_U = 11;
   private static final int INDEX_V = 12;
   private static final int INDEX_W = 13;
   private static final int INVALID_X = -2;
   private static final int INVALID_Y = -3;
   private static final int STATE_0 = 0;
   private static final int STATE_1 = 1;
   private static final int STATE_2 = 2;
   private static final int STATE_3 = 3;
   private static final int STATE_4 = 4;
   private static final int STATE_5 = 5;
   private static final int LEVEL_0 = 0;
   private static final int LEVEL_1 = 1;
   private static final int LEVEL_2 = 2;
   private static final int LEVEL_3 = 3;
   private static final int LEVEL_4 = 4;
   private static final int CHANNEL_0 = 0;
   private static final int CHANNEL_1 = 1;
   private static final int CHANNEL_2 = 2;
   private static final int CHANNEL_3 = 3;
   private static final int CHANNEL_4 = 4;
   private static final int PHASE_0 = 0;
   private static final int PHASE_1 = 1;
   private static final int PHASE_2 = 2;
   private static final int SOURCE_0 = 0;
   private static final int SOURCE_1 = 1;
   private static final int SOURCE_2 = 2;
   static final String VERSION = "v2.2(1.7C)";
   static final String TAG = "UvSLocation";
   public SensorEventListener uvListener = new UvSensorListener(this);
   public SensorEventListener pressureListener = new PressureSensorListener(this);
   public SensorEventListener accelListener = new AccelSensorListener(this);
   public SensorEventListener tiltListener = new TiltSensorListener(this);
   public SCurrentLocListener locationListener = new CurrentLocationListener(this);

   /**
    * Every field is reset first, and context and sensorType are then stored before initSensors,
    * which needs both to look up the service and the sensors.
    */
   public MaximUVSensor(Context context, int sensorType) {
      this.context = null;
      this.sensorManager = null;
      this.uvSensor = null;
      this.pressureSensor = null;
      this.rotationSensor = null;
      this.record = null;
      this.sensorType = 0;
      this.libraryType = 0;
      this.locationManager = null;
      this.algoInput = new float[14];
      this.algoOutput = new float[13];
      this.enabled = false;
      this.lookupMode = 5;
      this.hasLocation = false;
      this.lastLevel = 0.0F;
      this.elapsedSeconds = 0.0F;
      this.minTimeMs = 0;
      this.maxTimeMs = 0;
      this.startNanos = 0L;
      this.nowNanos = 0L;
      this.lastNanos = 0L;
      this.records = null;
      this.resultRecord = null;
      this.callback = null;
      this.requestId = -1;
      this.pendingStop = false;
      this.measureMode = 2;
      this.resultSent = false;
      this.counter = 0;
      this.thermistorSource = 2;
      this.tiltTracker = null;
      this.sampleValues = new float[4];
      this.sampleDone = new boolean[4];
      this.sampleTimes = new int[4];
      this.sampleLevels = new float[4][4];
      this.sampleTimestamps = new float[4][4];
      this.levelSteps = new float[4];
      this.timeoutLimits = new float[4];
      this.flushed = false;
      this.context = context;
      this.sensorType = sensorType;
      this.initSensors();
      this.detectThermistor();
   }

   /**
    * Copies one buffered sample into algoInput. Slots 1, 2, 3 and 10 are left alone, so the
    * location set by setLocation carries over to every sample. An element that is not a UvSample
    * leaves the previous values in place.
    */
   private void loadRecord(int index) {
      Object item = this.records.get(index);
      if(item instanceof UvSample) {
         UvSample sample = (UvSample)item;
         this.algoInput[0] = sample.uvRaw;
         this.algoInput[4] = sample.input4;
         this.algoInput[5] = sample.input5;
         this.algoInput[6] = sample.input6;
         this.algoInput[7] = sample.input7;
         this.algoInput[8] = sample.input8;
         this.algoInput[9] = sample.input9;
         this.algoInput[12] = sample.input12;
         this.algoInput[13] = sample.input13;
         this.algoInput[11] = sample.input11;
      }
   }

   // Picks which thermistor node exists: 0 = platform, 1 = class, 2 = none
   private void detectThermistor() {
      BufferedReader reader = null;

      try {
         reader = new BufferedReader(new FileReader(THERMISTOR_PATH_PLATFORM));
         // Opening the node is enough to select it, and its content is not read here.
         this.thermistorSource = 0;
         reader.close();
      } catch (Exception e) {
         this.thermistorSource = 2;
      }

      // The second node is tried only when the first one could not be opened.
      if(this.thermistorSource == 2) {
         reader = null;
         try {
            reader = new BufferedReader(new FileReader(THERMISTOR_PATH_CLASS));
            this.thermistorSource = 1;
            reader.close();
         } catch (Exception e) {
            this.thermistorSource = 2;
            if(reader != null) {
               try {
                  reader.close();
               } catch (IOException closeError) {
                  closeError.printStackTrace();
               }
            }
         }
      }

   }

   /**
    * If sampleDone[index] is already set, this finishes only when native code is loaded, no result
    * has been sent, and sampleTimes[index] exceeds timeoutLimits[1]. Otherwise the low-level
    * shortcut is checked first, then the full finish, which needs the window and a location, then
    * the timeout. Example with min 2000 and max 10000: at 5000 ms with a top raw level of 250 it
    * calls finishLow. At 12000 ms with no location it reports -1. The timeout branch also sets
    * resultSent, so a run reports once.
    */
   final void onSampleReady(int index) {
      if(this.sampleDone[index]) {
         if(!nativeLoaded || this.resultSent || this.sampleTimes[index] <= this.timeoutLimits[1]) {
            return;
         }
      } else {
         if(this.inLowWindow() && nativeLoaded && !this.resultSent) {
            this.finishLow();
            return;
         }

         if(!this.canFinishMeasure() || !nativeLoaded || this.resultSent) {
            if(this.timedOut() && !this.resultSent) {
               this.record.uvIndex = -1.0F;
               this.record.maxUvIndex = -1.0F;
               this.record.hasLocation = this.hasLocation;
               this.record.timestamp = System.currentTimeMillis();
               this.callback.onResult(this.record);
               this.resultSent = true;
               Log.d(TAG, "onMaximUVSensorChanged!! - timeout");
            }
            return;
         }
      }

      this.finishMeasure();
   }

   // The thermistor node reports tenths of a degree
   final float readExternalTemperature() {
      int source = this.thermistorSource;
      String path;
      if(source == 0) {
         path = THERMISTOR_PATH_PLATFORM;
      } else {
         if(source != 1) {
            return 0.0F;
         }

         path = THERMISTOR_PATH_CLASS;
      }

      BufferedReader reader = null;

      float temperature;
      try {
         reader = new BufferedReader(new FileReader(path));
         // A node holding 253 yields 25.3. An empty node makes readLine return null, parseInt then
         // throws NumberFormatException, and the result is 0.
         temperature = Integer.parseInt(reader.readLine()) / 10.0F;
         reader.close();
      } catch (IOException e) {
         Log.e(TAG, "Ext Temperature read error");
         if(reader != null) {
            try {
               reader.close();
            } catch (IOException closeError) {
               e.printStackTrace();
            }
         }
         return 0.0F;
      } catch (NumberFormatException e) {
         Log.e(TAG, "Ext Temperature read error");
         if(reader != null) {
            try {
               reader.close();
            } catch (IOException closeError) {
               closeError.printStackTrace();
            }
         }
         return 0.0F;
      }

      // A result of 0 means either no node was found or a failed read, and it cannot be told apart
      // from a real reading of 0.0.
      return temperature;
   }

   private void initSensors() {
      this.sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);


      this.uvSensor = this.sensorManager.getDefaultSensor(this.sensorType);
      this.pressureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
      this.rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
      this.locationManager = (SLocationManager)this.context.getSystemService("sec_location");
      // records and resultRecord are created only if absent, so existing buffers survive.
      if(this.records == null) {
         this.records = new Vector();
      }

      if(this.resultRecord == null) {
         this.resultRecord = new UvSample();
      }

      Log.e(TAG, "UV library is initialized(" + VERSION + ")");
   }

   /**
    * hasLocation drops to false, so a new location is needed before canFinishMeasure or finishAll
    * can use the algorithm again.
    */
   private void clearState() {
      this.hasLocation = false;

      int i;
      for(i = 0; i < this.algoInput.length; ++i) {
         this.algoInput[i] = 0.0F;
      }

      for(i = 0; i < this.algoOutput.length; ++i) {
         this.algoOutput[i] = 0.0F;
      }

   }

   /**
    * Returns the largest uvRaw in the buffer, or 0 when the buffer is empty.
    */
   private int maxLevel() {
      int max = 0;
      int size = this.records.size();

      for(int i = 0; i < size; ++i) {
         if(((UvSample)this.records.get(i)).uvRaw > max) {
            max = ((UvSample)this.records.get(i)).uvRaw;
         }
      }

      return max;
   }

   private boolean levelBelow300() {
      return this.maxLevel() < 300;
   }

   private boolean inMeasureWindow() {
      // Milliseconds since start, truncated to int. Both bounds are exclusive. With min 3000, a
      // duration of exactly 3000 ms is outside the window, while 3500 ms is inside.
      int durationMs = (int)((this.nowNanos - this.startNanos) / 1000000L);
      if(durationMs > this.minTimeMs && durationMs < this.maxTimeMs) {
         Log.d(TAG, "Success UV measurement time.");
         return true;
      } else {
         return false;
      }
   }

   private boolean hasLocationFlag() {
      return this.hasLocation;
   }

   private boolean inLowWindow() {
      return this.inMeasureWindow() && this.levelBelow300();
   }

   private boolean canFinishMeasure() {
      return this.inMeasureWindow() && this.hasLocationFlag();
   }

   /**
    * True only once the elapsed time passes maxTimeMs and no location has arrived.
    */
   private boolean timedOut() {
      long diffMs = (this.nowNanos - this.startNanos) / 1000000L;
      return (int)diffMs > this.maxTimeMs && !this.hasLocation;
   }

   /**
    * Reverse of loadRecord, plus latitude, longitude and slot 3. Slots 0, 8 and 9 are truncated to
    * int.
    */
   final void copyToRecord() {
      this.resultRecord.uvRaw = (int)this.algoInput[0];
      this.resultRecord.latitude = this.algoInput[1];
      this.resultRecord.longitude = this.algoInput[2];
      this.resultRecord.input3 = this.algoInput[3];
      this.resultRecord.input4 = this.algoInput[4];
      this.resultRecord.input5 = this.algoInput[5];
      this.resultRecord.input6 = this.algoInput[6];
      this.resultRecord.input7 = this.algoInput[7];
      this.resultRecord.input8 = (int)this.algoInput[8];
      this.resultRecord.input9 = (int)this.algoInput[9];
      this.resultRecord.input12 = this.algoInput[12];
      this.resultRecord.input13 = this.algoInput[13];
      this.resultRecord.input11 = this.algoInput[11];
   }

   final float elapsedSeconds() {
      // Returns 0 until lastNanos is set. A gap of 250,000,000 ns gives 0.25 seconds.
      return this.lastNanos != 0L?(this.nowNanos - this.lastNanos) / 1000000000.0F:0.0F;
   }

   /**
    * Replays every buffered sample in order. uvIndex ends as the output of the last sample, while
    * maxUvIndex keeps the highest output. Because the comparison uses <=, a tie moves the peak
    * time to the later sample. Without a location the record is sent unchanged and the buffer is
    * kept.
    */
   private void finishAll() {
      if(this.hasLocation) {
         for(int index = 0; index < this.records.size(); ++index) {
            this.loadRecord(index);
            this.algoInput[10] = 0.0F;
            this.runAlgorithm(this.algoInput, this.algoOutput);
            this.elapsedSeconds = this.elapsedSeconds();
            if(this.record.maxUvIndex <= this.algoOutput[1]) {
               Calendar now = Calendar.getInstance();
               // time of day as hhmmss.fff
               this.record.peakTimeOfDay = now.get(Calendar.HOUR_OF_DAY) * 10000.0F + now.get(Calendar.MINUTE) * 100.0F + now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND) * 0.001F;
               this.record.peakElapsedSeconds = (this.nowNanos - this.startNanos) / 1000000000.0F;
               this.record.maxUvIndex = this.algoOutput[1];
            }
         }

         this.record.hasLocation = this.hasLocation;
         this.record.uvIndex = this.algoOutput[1];
         this.record.algoOutput7 = this.algoOutput[7];
         this.record.algoOutput8 = this.algoOutput[8];
         this.callback.onResult(this.record);
         this.records.clear();
      } else {
         this.record.hasLocation = this.hasLocation;
         this.callback.onResult(this.record);
      }
   }

   final void finish() {
      this.finishAll();
   }

   private native void startAlgorithm(int libraryType, String cachePath);

   private native void stopAlgorithm();

   /**
    * Updates four running maxima of record.uvIndex per slot. Columns 0 and 1 update while
    * sampleTimes[i] is below timeoutLimits[0] or timeoutLimits[1]. Column 2 compares the elapsed
    * milliseconds with timeoutLimits[2] instead. Column 3 updates without any time limit.
    */
   private void updateSamples() {
      int i;
      for(i = 0; i < this.sampleDone.length; ++i) {
         for(int j = 0; j < 2; ++j) {
            if(this.sampleTimes[i] < this.timeoutLimits[j] && this.sampleLevels[i][j] < this.record.uvIndex) {
               this.sampleLevels[i][j] = this.record.uvIndex;
               this.sampleTimestamps[i][j] = (this.nowNanos - this.startNanos) / 1000000000.0F;
            }
         }
      }

      for(i = 0; i < this.sampleDone.length; ++i) {
         long duration = (this.nowNanos - this.startNanos) / 1000000L;
         if((int)duration < this.timeoutLimits[2] && this.sampleLevels[i][2] < this.record.uvIndex) {
            this.sampleLevels[i][2] = this.record.uvIndex;
            this.sampleTimestamps[i][2] = (this.nowNanos - this.startNanos) / 1000000000.0F;
         }
      }

      for(i = 0; i < this.sampleDone.length; ++i) {
         if(this.sampleLevels[i][3] < this.record.uvIndex) {
            this.sampleLevels[i][3] = this.record.uvIndex;
            this.sampleTimestamps[i][3] = (this.nowNanos - this.startNanos) / 1000000000.0F;
         }
      }

   }

   /**
    * finishAll runs first because it sets record.uvIndex, which updateSamples then reads.
    */
   final void finishAndSample() {
      this.finishAll();
      this.updateSamples();
   }

   /**
    * Same replay as finishAll, but it also stamps timestamp at each new peak and sets resultSent,
    * which stops onSampleReady from finishing a second time. The buffer is not cleared.
    */
   private void finishMeasure() {
      for(int i = 0; i < this.records.size(); ++i) {
         this.loadRecord(i);
         this.algoInput[10] = 0.0F;
         this.runAlgorithm(this.algoInput, this.algoOutput);
         if(this.record.maxUvIndex <= this.algoOutput[1]) {
            Calendar now = Calendar.getInstance();
            this.record.peakTimeOfDay = now.get(Calendar.HOUR_OF_DAY) * 10000.0F + now.get(Calendar.MINUTE) * 100.0F + now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND) * 0.001F;
            this.record.peakElapsedSeconds = (this.nowNanos - this.startNanos) / 1000000000.0F;
            this.record.maxUvIndex = this.algoOutput[1];
            this.record.timestamp = System.currentTimeMillis();
         }
      }

      this.record.uvIndex = this.algoOutput[1];
      this.record.hasLocation = this.hasLocation;
      this.record.algoOutput7 = this.algoOutput[7];
      this.record.algoOutput8 = this.algoOutput[8];
      this.callback.onResult(this.record);
      this.resultSent = true;
      Log.d(TAG, "onMaximUVSensorChanged!!");
   }

   private void finishLow() {
      int level = this.maxLevel();
      this.record.hasLocation = this.hasLocation;
      // Maps the raw level linearly at 0.5 per 300 counts. A level of 240 gives 0.4, and because
      // this path needs a level below 300 the result stays below 0.5.
      this.record.maxUvIndex = (float)(0.5D / 300.0D * level);
      this.record.timestamp = System.currentTimeMillis();
      this.callback.onResult(this.record);
      this.resultSent = true;
      Log.d(TAG, "onMaximUVSensorChanged!!-LowCondition");
   }

   public native void runAlgorithm(float[] input, float[] output);

   public Sensor getUvSensor() {
      return this.uvSensor;
   }

   public void setLibraryType(int type) {
      this.libraryType = type;
   }

   /**
    * The provider argument is ignored. Setting hasLocation is what allows canFinishMeasure and the
    * algorithm branch of finishAll.
    */
   public void setLocation(Location location, int provider) {
      this.hasLocation = true;
      this.algoInput[1] = (float)location.getLatitude();
      this.algoInput[2] = (float)location.getLongitude();
   }

   public void unregister(UvResultCallback callback) {
      if(this.sensorManager != null) {
         this.sensorManager.unregisterListener(this.uvListener);
         this.sensorManager.unregisterListener(this.pressureListener);
         // Uses the same measureMode test as register. Changing the mode between the two calls
         // changes whether the tilt listener is removed.
         if(this.measureMode == 2 || this.measureMode == 1) {
            this.sensorManager.unregisterListener(this.tiltListener);
         }
      }

      if(this.locationManager != null) {
         // Uses the requestId stored by the last successful register, which is -1 before then and
         // after each unregister.
         this.locationManager.removeCurrentLocation(this.requestId, this.locationListener);
         this.requestId = -1;
      }

      if(nativeLoaded) {
         this.stopAlgorithm();
      } else {
         Log.e(TAG, "JNI not loaded calling stopAlgorithm failed");
      }

      this.clearState();
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean register(UvResultCallback callback, int minimumTime, int timeout) {
      this.resultSent = false;
      this.counter = 0;
      Log.d(TAG, String.format("MaximUV register lib[%d,%d]", new Object[]{Integer.valueOf(this.measureMode), Integer.valueOf(this.lookupMode)}));
      this.minTimeMs = minimumTime;
      this.maxTimeMs = timeout;
      this.callback = callback;
      this.record = new UvResult();
      this.pendingStop = false;

      int step;
      int levelIndex;
      for(levelIndex = 0; levelIndex < this.sampleDone.length; ++levelIndex) {
         this.sampleDone[levelIndex] = false;
         this.sampleTimes[levelIndex] = 0;
         // levelSteps becomes 5, 10, 15 and 20.
         step = levelIndex + 1;
         this.levelSteps[levelIndex] = step * 5;
      }

      this.flushed = false;
      this.timeoutLimits[0] = 1000.0F;

      this.timeoutLimits[1] = 3000.0F;

      this.timeoutLimits[2] = 3000.0F;

      this.timeoutLimits[3] = 5000.0F;


      int rowIndex;

      // sampleLevels is zeroed only in mode 1. In other modes the maxima from earlier runs remain.
      if(this.measureMode == 1) {
         for(rowIndex = 0; rowIndex < this.sampleLevels.length; ++rowIndex) {
            for(levelIndex = 0; levelIndex < this.sampleLevels[rowIndex].length; ++levelIndex) {
               this.sampleLevels[rowIndex][levelIndex] = 0.0F;
            }
         }
      }

      this.extension = new SsensorExtension();
      String cachePath = this.extension.getUvAppCachePath();
      // Refreshed before the native start, so this register call and every later native call
      // follow the current JNI state.
      nativeLoaded = this.extension.getJNIloaded();
      if(nativeLoaded) {
         this.startAlgorithm(this.libraryType, cachePath);
      } else {
         Log.e(TAG, "JNI not loaded calling startAlgorithm failed");
      }

      // An early false return undoes the native start and the listeners registered so far.
      if(!this.sensorManager.registerListener(this.uvListener, this.uvSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
         Log.e(TAG, "UV Sensor Register Fail!!");
         this.unregister(callback);
         return false;
      } else if(!this.sensorManager.registerListener(this.pressureListener, this.pressureSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
         Log.e(TAG, "Pressure Sensor Register Fail!!");
         this.unregister(callback);
         return false;
      } else {
         if(this.measureMode == 2 || this.measureMode == 1) {
            this.tiltTracker = new TiltTracker();
            this.sensorManager.registerListener(this.tiltListener, this.rotationSensor, SensorManager.SENSOR_DELAY_GAME);
         }

         // The timing fields are zeroed only after the listeners are registered.
         this.elapsedSeconds = 0.0F;
         this.startNanos = 0L;
         this.nowNanos = 0L;
         this.lastNanos = 0L;
         if(this.records == null) {
            this.records = new Vector();
         } else {
            this.records.clear();
         }

         this.lastLevel = 0.0F;
         if(this.resultRecord == null) {
            this.resultRecord = new UvSample();
         } else {
            this.resultRecord.reset();
         }

         // A negative id means failure: the sensor listeners and the native start are undone.
         int locationRequestId = this.locationManager.requestCurrentLocation(this.locationListener);
         if(locationRequestId < 0) {
            Log.d(TAG, "fail to register requestCurrentLocation : " + locationRequestId);
            this.unregister(callback);
            return false;
         } else {
            this.requestId = locationRequestId;
            return true;
         }
      }
   }

   public int getLibraryType() {
      return this.libraryType;
   }

   public void setMeasureMode(int mode) {
      this.measureMode = mode;
   }

   public void setSupported() {
      // Lasts only until loadRecord copies input9 from a sample into the same slot.
      this.algoInput[9] = 1.0F;
   }

   public void setLookupMode(int lookupMode) {
      this.lookupMode = lookupMode;
   }

   public boolean isPassiveAvailable() {
      if(this.locationManager != null) {
         return this.locationManager.checkPassiveLocation();
      }
      Log.d(TAG, "SLocation is not Supported");
      return false;
   }


}
