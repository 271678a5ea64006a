/*
 * Bridges native code to the health data SDK. A native listener pointer is registered first.
 * Connection, permission and export requests are then turned into SDK calls, and their outcomes
 * are reported back through static native callbacks that carry that pointer. Asynchronous work is
 * posted to one background handler thread, and the uncaught-exception handler replaces that thread
 * if it dies. Callers are expected to call setListener, then connect, then check or request the
 * write permission for a measurement type, and only then export or delete, because each of these
 * builds SDK objects on mStore. Export methods stamp records with a source device, start time and
 * time offset, then pass them to insertData, which maps the insert status to onExportFinished.
 */
package com.belsavex.SHealth;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.belsavex.logger.Logger;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUtil;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SHealthController {
    /**
     * Static, so one reference is shared by all instances. initHandlerThread overwrites it each
     * time it runs, both from the constructor and after the thread dies.
     */
    private static HandlerThread mHandlerThread = null;
    /**
     * Opaque native listener passed back as the first argument of every native callback. It is
     * static and volatile because setListener writes it, but it is read on the export thread and
     * inside SDK result listeners. It stays zero until setListener is called.
     */
    private static volatile long mListenerPtr;
    /**
     * Error codes passed to onConnectResult when a connection fails; a successful connection
     * reports 0 instead.
     */
    private final static int PLATFORM_UNAVAILABLE = 1;
    private final static int PLATFORM_OUTDATED = 2;
    private final static int PLATFORM_AGREEMENT_NEEDED = 3;
    private final static int PLATFORM_UNKNOWN = 4;
    /**
     * Measurement-type codes accepted by hasPermission, requestPermission and deleteMeasurement;
     * measurementTypeCodeToDataTypes maps each one to one or more SDK data type names.
     */
    private final static int PERMISSION_ACTIVITY = 1201;
    private final static int PERMISSION_SLEEP = 1202;
    private final static int PERMISSION_TEMPERATURE = 1203;
    private final static int PERMISSION_GLUCOSE = 1204;
    private final static int PERMISSION_BLOOD_PRESSURE = 1205;
    private final static int PERMISSION_ECG = 1206;
    private final static int PERMISSION_PULSE = 1207;
    private final static int PERMISSION_OXYGEN = 1208;
    private final static int PERMISSION_WEIGHT = 1209;
    private final static int PERMISSION_SPIROMETRY = 1210;

    /**
     * Meal codes accepted by exportGlucoseMeasurement. Each selects the meal_type value written to
     * the record, and any other code leaves meal_type unset.
     */
    private final static int GLUCOSE_BEFORE_MEAL = 101;
    private final static int GLUCOSE_AFTER_MEAL = 102;
    private final static int GLUCOSE_AFTER_SNACK = 103;
    private final static int GLUCOSE_BEFORE_SLEEP = 104;
    private final static int GLUCOSE_FASTING = 105;

    private Activity mActivity;
    /**
     * Created anew on every connect, on the handler thread. It stays null until the first connect
     * task runs, and every permission, export and delete path builds SDK objects on it.
     */
    private HealthDataStore mStore;

    /**
     * Replaced by initHandlerThread whenever the export thread is restarted, so later posts go to
     * the newest thread.
     */
    private Handler mHandler = null;

    /**
     * The handler thread starts before the service is initialized, so the handler exists even if
     * initialization throws. That failure is only logged, and the instance is still returned.
     */
    private SHealthController(Activity activity) {
        mActivity = activity;
        HealthDataService healthDataService = new HealthDataService();
        initHandlerThread();
        try {
            healthDataService.initialize(activity);
        } catch (Exception e) {
            Logger.err("SHealthController", e);
        }
    }

    /**
     * Must run before anything is posted to mHandler. The exception handler is attached so that a
     * crash inside a posted task is reported to native code rather than silently ending the
     * thread.
     */
    private void initHandlerThread() {
        mHandlerThread = new HandlerThread("SHealth export thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mHandlerThread.setUncaughtExceptionHandler(mExceptionHandler);
    }

    private Thread.UncaughtExceptionHandler mExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // A failure whose message names the whitelist is reported as a separate developer-mode
            // case. Any other throwable, including one with a null message, goes to onException.
            if (e.getMessage() != null && e.getMessage().contains("Not registered on the WhiteList")) {
                onDeveloperModeRequired(mListenerPtr);
            } else {
                Logger.err("Shealth exception: " + e.getMessage());
                onException(mListenerPtr);
            }
            // the export thread died, start a fresh one
            initHandlerThread();
        }
    };

    /**
     * Static factory and the only way to construct an instance; each call starts its own handler
     * thread.
     */
    public static SHealthController create(Activity activity) {
        return new SHealthController(activity);
    }

    /**
     * Writes the shared static pointer, so it changes the listener seen by every instance and by
     * callbacks that are already pending.
     */
    public void setListener(long listenerPtr) {
        SHealthController.mListenerPtr = listenerPtr;
    }

    /**
     * Native callbacks; each receives mListenerPtr as its listener argument.
     */
    native private static void onConnectResult(long listener, boolean connected, int errorCode);

    native private static void onServiceConnected(long listener);

    native private static void onServiceDisconnected(long listener);

    native private static void onRequestPermissionResult(long listener, boolean allow);

    native private static void onExportFinished(long listener, boolean success, String errorText);

    native private static void onDeveloperModeRequired(long listener);

    native private static void onException(long listener);

    /**
     * Connection runs on the handler thread and reports its outcome asynchronously through
     * onConnectResult; this method returns before the store exists.
     */
    public void connect(final boolean showResolution) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.str("SHealthController: Connect attempt");
                mStore = new HealthDataStore(mActivity, new HealthDataStore.ConnectionListener() {
                    @Override
                    public void onConnected() {
                        Logger.str("SHealthController: Connect success");
                        // onServiceConnected is sent before onConnectResult, so native code
                        // already sees the service as connected when the result arrives.
                        onServiceConnected(mListenerPtr);
                        onConnectResult(mListenerPtr, true, 0);
                    }

                    @Override
                    public void onConnectionFailed(HealthConnectionErrorResult error) {
                        Logger.str("SHealthController: Connect failed. Error code = " + error.getErrorCode());
                        if (error.hasResolution()) {
                            Logger.str("SHealthController: has resolution");
                            // Showing the resolution UI is optional, but the failure is reported
                            // to native code either way.
                            if (showResolution) {
                                error.resolve(mActivity);
                            }
                            // SDK error codes are collapsed into the PLATFORM_ values, with 2 and
                            // 6 sharing one result. For example, code 4 reports PLATFORM_OUTDATED,
                            // and any unlisted code reports PLATFORM_UNKNOWN.
                            switch (error.getErrorCode()) {
                                case 2:
                                case 6:
                                    onConnectResult(mListenerPtr, false, PLATFORM_UNAVAILABLE);
                                    break;
                                case 4:
                                    onConnectResult(mListenerPtr, false, PLATFORM_OUTDATED);
                                    break;
                                case 9:
                                    onConnectResult(mListenerPtr, false, PLATFORM_AGREEMENT_NEEDED);
                                    break;
                                default:
                                    onConnectResult(mListenerPtr, false, PLATFORM_UNKNOWN);
                                    break;
                            }
                        } else {
                            // Without a resolution the specific SDK code is not passed on.
                            onConnectResult(mListenerPtr, false, PLATFORM_UNKNOWN);
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        Logger.str("SHealthController: Disconnected?");
                        onServiceDisconnected(mListenerPtr);
                    }
                });

                // The connection starts only after the listener is attached, so each callback
                // above belongs to this store.
                mStore.connectService();
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike connect, and does nothing if connect has not yet created
     * a store.
     */
    public void disconnect() {
        if (mStore != null) {
            mStore.disconnectService();
        }
    }

    /**
     * Runs synchronously on the caller's thread and needs mStore. It returns true only if no write
     * key for the code is refused; an unknown code asks about an empty key set.
     */
    public boolean hasPermission(int permission) {
        Map<HealthPermissionManager.PermissionKey, Boolean> result = new HealthPermissionManager(mStore).isPermissionAcquired(permissionCodeToSet(permission));
        return checkPermissions(result);
    }

    /**
     * The request is issued from the handler thread against mActivity, and the answer arrives
     * through onRequestPermissionResult.
     */
    public void requestPermission(final int permission) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new HealthPermissionManager(mStore)
                        .requestPermissions(permissionCodeToSet(permission), mActivity)
                        .setResultListener(new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
                            @Override
                            public void onResult(final HealthPermissionManager.PermissionResult result) {
                                // Status 1 is treated as a completed request whose map is then
                                // checked; any other status reports a denial without looking at
                                // the map.
                                if (result.getStatus() == 1) {
                                    onRequestPermissionResult(mListenerPtr, checkPermissions(result.getResultMap()));
                                } else {
                                    onRequestPermissionResult(mListenerPtr, false);
                                }
                            }
                        });
            }
        });
    }

    /**
     * timestamps holds offsets from timestamp that mark the end of each interval, and stepCount[i]
     * holds the steps within interval i; the arrays are indexed together, so stepCount must be at
     * least as long. Example: timestamp 1000, timestamps {60, 120} and stepCount {10, 20} give
     * records 1000..1060 with 10 steps and 1060..1120 with 20 steps. Each is inserted separately
     * and ends in its own onExportFinished.
     */
    public void exportActivity(Device device, long timeOffset, long timestamp, long[] timestamps, float[] stepCount, float stepToDistance, float stepToCal) {
        Logger.str("timestamp " + timestamp);
        // With no intervals nothing is inserted, so success is reported here directly.
        if (timestamps.length == 0) {
            onExportFinished(mListenerPtr, true, null);
        }
        // Each interval starts where the previous one ended, and the first starts at timestamp
        // itself.
        long prev_time = timestamp;
        for (int event_idx = 0; event_idx < timestamps.length; event_idx++) {
            Logger.str("timestamps[" + event_idx + "] = " + prev_time + " " + (timestamps[event_idx] + timestamp) + " " + stepCount[event_idx]);
            HealthData data = buildStreamData(device, prev_time, timestamp + timestamps[event_idx], timeOffset);
            prev_time = timestamp + timestamps[event_idx];
            // The count is truncated to an int, while distance and calories are scaled from the
            // unrounded float; for example, 10.9 steps at 0.7 gives count 10 and distance 7.63.
            data.putInt("count", (int) stepCount[event_idx]);
            data.putFloat("distance", stepCount[event_idx] * stepToDistance);
            data.putFloat("calorie", stepCount[event_idx] * stepToCal);
            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.step_count").build();
            request.addHealthData(data);
            insertData(request);
        }
    }

    /**
     * A single interval record from start_time to end_time with no other fields.
     */
    public void exportSleepMeasurement(Device device, long timeOffset, long start_time, long end_time) {
        HealthData data = buildStreamData(device, start_time, end_time, timeOffset);
        Logger.str("SHealthController: sleep " + start_time + " " + end_time);

        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.sleep").build();
        request.addHealthData(data);
        insertData(request);
    }

    /**
     * A point-in-time record, so it carries only a start time and no end time.
     */
    public void exportTemperatureMeasurement(Device device, long timeOffset, long start_time, float temp) {
        HealthData data = buildDiscreteData(device, start_time, timeOffset);
        data.putFloat("temperature", temp);
        Logger.str("SHealthController: temperature " + temp);

        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.body_temperature").build();
        request.addHealthData(data);
        insertData(request);
    }

    /**
     * mealCode is one of the GLUCOSE_ constants; measurement_type is always written as -1 whatever
     * the meal.
     */
    public void exportGlucoseMeasurement(Device device, long timeOffset, long time, float glucoseLevel, int mealCode) {
        HealthData data = buildDiscreteData(device, time, timeOffset);
        data.putFloat("glucose", glucoseLevel);
        data.putInt("measurement_type", -1);
        switch (mealCode) {
            case GLUCOSE_BEFORE_MEAL:
                data.putInt("meal_type", 80011);
                break;
            case GLUCOSE_AFTER_MEAL:
                data.putInt("meal_type", 80002);
                break;
            case GLUCOSE_AFTER_SNACK:
                data.putInt("meal_type", 80010);
                break;
            case GLUCOSE_BEFORE_SLEEP:
                data.putInt("meal_type", 80013);
                break;
            case GLUCOSE_FASTING:
                data.putInt("meal_type", 80001);
                break;
            // An unrecognized meal code still exports the reading, just without meal_type.
            default:
                break;
        }

        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.blood_glucose").build();
        request.addHealthData(data);
        insertData(request);
    }

    public void exportBloodPressureMeasurement(Device device, long timeOffset, long start_time, float systolic, float diastolic, float mean, int pulse) {
        HealthData data = buildDiscreteData(device, start_time, timeOffset);
        data.putFloat("systolic", systolic);
        data.putFloat("diastolic", diastolic);
        data.putFloat("mean", mean);
        // A pulse of zero or below is treated as absent, and the field is omitted.
        if (pulse > 0) {
            data.putInt("pulse", pulse);
        }

        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.blood_pressure").build();
        request.addHealthData(data);
        insertData(request);
    }

    /**
     * One sample of the heart-rate series. A list of these is serialized by
     * HealthDataUtil.getJsonBlob into the binning_data blob, with start_time already made
     * absolute.
     */
    private class PulseLiveData {
        long start_time;
        float heart_rate;

        public PulseLiveData(long start_time, float heart_rate) {
            this.start_time = start_time;
            this.heart_rate = heart_rate;
        }
    }

    /**
     * timestamps are offsets from start_time, paired index by index with hrs. The record spans
     * start_time to start_time plus the last offset, and its heart_rate is the last sample.
     * Example: start_time 5000, timestamps {0, 30, 60} and hrs {70, 72, 75} give a record
     * 5000..5060 with heart_rate 75 and binning entries at 5000, 5030 and 5060.
     */
    public void exportHeartRateMeasurement(Device device, long timeOffset, long start_time, long[] timestamps, float[] hrs, int max, int min) {
        Logger.str("SHealthController: exportHeartRateMeasurement()");
        if (timestamps.length > 0) {
            HealthData data = buildStreamData(device, start_time, start_time + timestamps[timestamps.length - 1], timeOffset);
            data.putFloat("heart_rate", hrs[hrs.length - 1]);
            data.putInt("heart_beat_count", 0);
            // A single sample gets no binning data and no min or max, even when those are
            // positive.
            if (timestamps.length > 1) {
                Logger.str("SHealthController: timestamp " + start_time);
                LinkedList data_list = new LinkedList();
                for (int i = 0; i < timestamps.length; i++) {
                    Logger.str("SHealthController: hr " + timestamps[i] + " " + hrs[i]);
                    data_list.add(new PulseLiveData(timestamps[i] + start_time, hrs[i]));
                }
                data.putBlob("binning_data", HealthDataUtil.getJsonBlob(data_list));
                // min and max of zero or below are omitted; positive values are stored as floats.
                if (min > 0)
                    data.putFloat("min", min);
                if (max > 0)
                    data.putFloat("max", max);
            }
            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.heart_rate").build();
            request.addHealthData(data);
            insertData(request);
        } else {
            // An empty series exports nothing but still reports success.
            onExportFinished(mListenerPtr, true, null);
        }
    }

    public void exportOxygenMeasurement(Device device, long timeOffset, long timestamp, float spo, float hr) {
        // Stored as an interval record whose start and end are the same instant.
        HealthData data = buildStreamData(device, timestamp, timestamp, timeOffset);
        data.putFloat("spo2", spo);
        // A heart rate at or below 0.001 counts as not measured.
        if (hr > 0.001) {
            data.putFloat("heart_rate", hr);
        }
        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.oxygen_saturation").build();
        request.addHealthData(data);
        insertData(request);
    }

    /**
     * Weight is always written; each optional field is written only when its argument is positive.
     */
    public void exportWeightMeasurement(Device device, long timeOffset, long timestamp, float weight, int height, float bmi, float bodyMass) {
        HealthData data = buildDiscreteData(device, timestamp, timeOffset);
        data.putFloat("weight", weight);
        if (height > 0) {
            data.putFloat("height", height);
        }
        if (bmi > 0) {
            data.putFloat("body_fat", bmi);
        }
        if (bodyMass > 0) {
            data.putFloat("muscle_mass", bodyMass);
        }
        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.weight").build();
        request.addHealthData(data);
        insertData(request);
    }

    /**
     * fev1 and fvc go into two separate data types. Each value yields one onExportFinished call,
     * either from its insert or directly when the value is 0.01 or below, so one invocation
     * produces two callbacks.
     */
    public void exportSpirometryMeasurement(Device device, long timeOffset, long timestamp, float fev1, float fvc) {
        if (fev1 > 0.01) {
            HealthData data = buildDiscreteData(device, timestamp, timeOffset);
            data.putFloat("fev1", fev1);

            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.fev1").build();
            request.addHealthData(data);
            insertData(request);
        } else {
            onExportFinished(mListenerPtr, true, null);
        }

        if (fvc > 0.01) {
            HealthData data = buildDiscreteData(device, timestamp, timeOffset);
            data.putFloat("fvc", fvc);

            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.fvc").build();
            request.addHealthData(data);
            insertData(request);
        } else {
            onExportFinished(mListenerPtr, true, null);
        }
    }

    /**
     * For each data type mapped from the permission code, deletes this device's records whose
     * start_time equals timestamp exactly. Results are only logged, and no native callback is
     * made.
     */
    public void deleteMeasurement(int permission, final long timestamp, Device device) {
        String[] dataTypes = measurementTypeCodeToDataTypes(permission);
        // An unknown code maps to no data types, so nothing is deleted.
        for (String dataType : dataTypes) {
            // The device is built, and registered if it has an address, on the caller's thread
            // once per data type; only the delete itself is posted.
            HealthDevice healthDevice = buildDevice(device);
            final HealthDataResolver.DeleteRequest request = new HealthDataResolver.DeleteRequest.Builder().setDataType(dataType)
                    .setSourceDevices(Collections.singletonList(healthDevice.getUuid()))
                    .setFilter(HealthDataResolver.Filter.eq("start_time", timestamp)).build();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    HealthDataResolver resolver = new HealthDataResolver(mStore, null);
                    resolver.delete(request).setResultListener(new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {
                        @Override
                        public void onResult(HealthResultHolder.BaseResult result) {
                            Logger.str("Delete result status = " + result.getStatus());
                        }
                    });
                }
            });
        }
    }

    /**
     * Every export insert goes through here. The insert starts on the handler thread, and each
     * status listed below is turned into one onExportFinished call.
     */
    private void insertData(final HealthDataResolver.InsertRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HealthDataResolver resolver = new HealthDataResolver(mStore, null);
                resolver.insert(request).setResultListener(new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {
                    @Override
                    public void onResult(HealthResultHolder.BaseResult result) {
                        // Statuses 1 and 8 both count as success, and 0 and 4 share the generic
                        // error text. A status not listed here produces no callback.
                        switch (result.getStatus()) {
                            case 1:
                                onExportFinished(mListenerPtr, true, null);
                                break;
                            case 2:
                                onExportFinished(mListenerPtr, false, "Cancelled");
                                break;
                            case 4:
                            case 0:
                                onExportFinished(mListenerPtr, false, "Unknown error");
                                break;
                            case 8:
                                onExportFinished(mListenerPtr, true, null);
                                break;
                            case 16:
                                onExportFinished(mListenerPtr, false, "Out of space");
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty address selects the local device from the device manager. Otherwise the device is
     * registered with its address as seed and then looked up by that seed, so the returned object
     * is whatever the device manager holds. address must not be null, because equals is called on
     * it.
     */
    private HealthDevice buildDevice(Device device) {
        if (device.address.equals("")) {
            return new HealthDeviceManager(mStore).getLocalDevice();
        }
        Logger.str("SHealthController: Device: " + device.address + " " + device.manufacturer + " " + device.model);
        HealthDevice dev = new HealthDevice.Builder().setDeviceSeed(device.address)
                .setGroup(360002)
                .setManufacturer(device.manufacturer).setModel(device.model)
                .setCustomName(device.manufacturer + " " + device.model).build();
        new HealthDeviceManager(mStore).registerDevice(dev);
        return new HealthDeviceManager(mStore).getDeviceBySeed(device.address);
    }

    /**
     * Record for a single instant holding source device, start_time and time_offset; callers add
     * the measurement fields.
     */
    private HealthData buildDiscreteData(Device device, long timestamp, long zone_offset) {
        HealthDevice dev = buildDevice(device);
        HealthData data = new HealthData();
        data.setSourceDevice(dev.getUuid());
        data.putLong("start_time", timestamp);
        data.putLong("time_offset", zone_offset);
        return data;
    }

    /**
     * Same as buildDiscreteData plus end_time, for records that cover an interval.
     */
    private HealthData buildStreamData(Device device, long start_time, long end_time, long zone_offset) {
        HealthDevice dev = buildDevice(device);
        HealthData data = new HealthData();
        data.setSourceDevice(dev.getUuid());
        data.putLong("start_time", start_time);
        data.putLong("end_time", end_time);
        data.putLong("time_offset", zone_offset);
        return data;
    }

    /**
     * True unless some key was refused, so an empty map counts as granted.
     */
    private boolean checkPermissions(Map<HealthPermissionManager.PermissionKey, Boolean> resultMap) {
        return !resultMap.containsValue(Boolean.FALSE);
    }

    /**
     * Only WRITE keys are built, one per mapped data type; an unknown code yields an empty set.
     */
    private Set<HealthPermissionManager.PermissionKey> permissionCodeToSet(int permission) {
        Set<HealthPermissionManager.PermissionKey> out = new HashSet<>();
        String[] necessary_perms = measurementTypeCodeToDataTypes(permission);
        for (String entry : necessary_perms) {
            out.add(new HealthPermissionManager.PermissionKey(entry, HealthPermissionManager.PermissionType.WRITE));
        }

        return out;
    }

    /**
     * Shared by permission checks and deletes, so the data types a code requests permission for
     * are the same ones deleteMeasurement clears. Weight maps to three types and spirometry to
     * two; an unknown code returns an empty array.
     */
    private String[] measurementTypeCodeToDataTypes(int permission) {
        switch (permission) {
            case PERMISSION_ACTIVITY:
                return new String[]{"com.samsung.health.step_count"};
            case PERMISSION_SLEEP:
                return new String[]{"com.samsung.health.sleep"};
            case PERMISSION_TEMPERATURE:
                return new String[]{"com.samsung.health.body_temperature"};
            case PERMISSION_GLUCOSE:
                return new String[]{"com.samsung.health.blood_glucose"};
            case PERMISSION_BLOOD_PRESSURE:
                return new String[]{"com.samsung.health.blood_pressure"};
            case PERMISSION_ECG:
                return new String[]{"com.samsung.health.electrocardiogram"};
            case PERMISSION_PULSE:
                return new String[]{"com.samsung.health.heart_rate"};
            case PERMISSION_OXYGEN:
                return new String[]{"com.samsung.health.oxygen_saturation"};
            case PERMISSION_WEIGHT:
                return new String[]{"com.samsung.health.weight", "com.samsung.health.body_fat", "com.samsung.health.body_muscle"};
            case PERMISSION_SPIROMETRY:
                return new String[]{"com.samsung.health.fev1", "com.samsung.health.fvc"};
        }
        return new String[0];
    }

    /**
     * Identifies the source device of exported records; an empty address means the local device,
     * as handled in buildDevice. As an inner class, each instance is tied to an SHealthController
     * instance.
     */
    public class Device {
        String manufacturer, model, address;

        public Device(String manufacturer, String model, String address) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.address = address;
        }
    }
}
