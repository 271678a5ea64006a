/*
 * Gives apps access to the extension's UV and HRM LED sensors on top of the platform
 * SensorManager. The constructor requires an initialized SsensorExtension, builds the list of
 * available sensors once, and finds out whether UV is handled by MaximUVSensor or by the platform.
 * Each app listener is wrapped once in a ListenerAdapter, which is cached in continuousListeners
 * or triggerListeners under the app listener, so unregister and cancel calls find the same adapter
 * the platform holds. Continuous registration is done only for HRM LED types. UV is served through
 * requestTriggerSensor, where the adapter delivers one result and then cancels itself, and
 * getDefaultSensor also checks permissions and may broadcast a usage-survey record.
 */
package com.samsung.android.sdk.sensorextension;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class SsensorManager {
    public static final int SENSOR_STATUS_UNRELIABLE = 0;
    public static final int SENSOR_STATUS_ACCURACY_LOW = 1;
    public static final int SENSOR_STATUS_ACCURACY_MID = 2;
    public static final int SENSOR_STATUS_ACCURACY_HIGH = 3;
    private static final String TAG = "SensorExtension";
    private static final String MAXIM_VENDOR = "MAXIM";
    private SensorManager sensorManager = null;
    private SsensorExtension extension = null;
    /**
     * Scratch field that each register, request, cancel and unregister call overwrites with the
     * adapter it is working on; between calls it belongs to no particular listener.
     */
    private ListenerAdapter currentListener = null;
    /**
     * Written only inside unregisterListener, while it checks whether the listener still has other
     * sensors recorded.
     */
    private boolean hasRemainingListener = false;
    /**
     * Filled once by the constructor with a Ssensor for each available type;
     * getSensorList(Ssensor.TYPE_ALL) returns this same list object.
     */
    private ArrayList sensorList = new ArrayList();
    /**
     * Each map takes an app listener to its adapter, so repeated calls with the same listener
     * reuse one adapter and later removals find it again.
     */
    private final Hashtable triggerListeners = new Hashtable();
    private final Hashtable continuousListeners = new Hashtable();
    private Sensor uvSensor = null;
    private boolean uvSensorIsMaxim = false;
    /**
     * Holds one entry per registerListener call, duplicates included; unregisterListener uses it
     * to tell whether a listener still has other sensors before dropping its adapter.
     */
    private List registrations = new ArrayList();
    private Context context;
    private MaximUVSensor maximUVSensor;

    /**
     * Order matters here: context must be stored before the sensor loop, because the UV branch
     * that goes through MaximUVSensor calls getDefaultSensor, which reads this.context for its
     * permission check and survey log.
     */
    public SsensorManager(Context context, SsensorExtension ssensorextension) {
        if (context == null) {
            throw new IllegalArgumentException("SensorExtension : passed parameter context should not Null");
        } else {
            try {
                this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            } catch (IllegalStateException e) {
                throw new IllegalArgumentException("SensorExtension : passed context is Invalid.");
            }
            if (ssensorextension == null) {
                throw new IllegalArgumentException("SensorExtension : passed parameter ssensorextension should not Null");
            } else {
                this.extension = ssensorextension;
                if (!ssensorextension.isInitialized()) {
                    throw new IllegalStateException("SensorExtension : passed parameter ssensorextension was not initialized.");
                } else {
                    this.context = context;
                    Ssensor feature;
                    // MaximUVSensor is created whenever the extension reports UV, but it is used
                    // later only if the platform UV sensor's vendor contains MAXIM_VENDOR in any
                    // letter case.
                    if (this.extension.isFeatureEnabled(SsensorExtension.TYPE_ULTRA_VIOLET)) {
                        this.maximUVSensor = new MaximUVSensor(this.context, Ssensor.RAW_TYPE_ULTRA_VIOLET);
                        this.uvSensor = this.sensorManager.getDefaultSensor(Ssensor.RAW_TYPE_ULTRA_VIOLET);
                        if (this.uvSensor != null) {
                            if (this.uvSensor.getVendor().toLowerCase().contains(MAXIM_VENDOR.toLowerCase())) {
                                this.uvSensorIsMaxim = true;
                            }
                        }
                    }

                    // Walks every type from TYPE_ULTRA_VIOLET to TYPE_HRM_LED_BLUE and keeps only
                    // those the platform returns a sensor for, so sensorList may be partial or
                    // empty.
                    for (int i = Ssensor.TYPE_ULTRA_VIOLET; i <= Ssensor.TYPE_HRM_LED_BLUE; ++i) {
                        switch (i) {
                            case Ssensor.TYPE_ULTRA_VIOLET:
                                // The Maxim path goes through getDefaultSensor, which also runs
                                // the permission check and the survey log; the other path wraps
                                // the platform sensor directly.
                                if (this.uvSensorIsMaxim) {
                                    feature = this.getDefaultSensor(Ssensor.TYPE_ULTRA_VIOLET);
                                } else {
                                    Sensor sensor = this.sensorManager.getDefaultSensor(this.toSensorType(i));
                                    if (sensor != null) {
                                        feature = new Ssensor(sensor);
                                    } else {
                                        feature = null;
                                    }
                                }
                                break;
                            default:
                                Sensor sensor = this.sensorManager.getDefaultSensor(this.toSensorType(i));
                                if (sensor != null) {
                                    feature = new Ssensor(sensor);
                                } else {
                                    feature = null;
                                }
                        }

                        if (feature != null) {
                            this.sensorList.add(feature);
                        }
                    }

                }
            }
        }
    }

    // Maps an extension sensor type to the vendor-specific Android sensor type.
    private int toSensorType(int type) {
        int sensorType;
        switch (type) {
            case Ssensor.TYPE_ULTRA_VIOLET:
                sensorType = Ssensor.RAW_TYPE_ULTRA_VIOLET;
                break;
            case Ssensor.TYPE_HRM_LED_IR:
                sensorType = Ssensor.RAW_TYPE_HRM_LED_IR;
                break;
            case Ssensor.TYPE_HRM_LED_RED:
                sensorType = Ssensor.RAW_TYPE_HRM_LED_RED;
                break;
            case Ssensor.TYPE_HRM_LED_GREEN:
                sensorType = Ssensor.RAW_TYPE_HRM_LED_GREEN;
                break;
            case Ssensor.TYPE_HRM_LED_BLUE:
                sensorType = Ssensor.RAW_TYPE_HRM_LED_BLUE;
                break;
            // Unknown types map to 0, never to a negative value.
            default:
                sensorType = 0;
        }

        return sensorType;
    }

    /**
     * A null listener gives a null adapter; callers test for null afterwards and return false.
     */
    private SsensorManager.ListenerAdapter wrapListener(SsensorEventListener listener) {
        return listener == null ? null : new SsensorManager.ListenerAdapter(listener);
    }

    private SsensorManager.ListenerAdapter wrapTriggerListener(StriggerEventListener listener) {
        return listener == null ? null : new SsensorManager.ListenerAdapter(listener);
    }

    /**
     * Reads the installed version code of the context provider package, using -1 when it is
     * absent, and broadcasts a survey record only when that version is above 1, the caller holds
     * the survey write permission and survey mode is on. The feature value joins the app package
     * and the SDK version code, so app package p yields "p#13". Any SecurityException raised here
     * reaches getDefaultSensor, which rethrows it.
     */
    private void sendSurveyLog(Context context) {
        int appVersionCode = -1;

        try {
            appVersionCode = context.getPackageManager().getPackageInfo("com.samsung.android.providers.context", PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SM_SDK", "Could not find ContextProvider");
        }

        Log.d("SM_SDK", "versionCode: " + appVersionCode);
        if (appVersionCode > 1) {
            if (context.checkCallingOrSelfPermission("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY") == PackageManager.PERMISSION_GRANTED) {
                if (this.isSurveyModeEnabled()) {
                    ContentValues values = new ContentValues();
                    // app_id is the package name of this SDK class, not of the calling app; the
                    // calling app appears only in feature.
                    String appId = this.getClass().getPackage().getName();
                    String feature = context.getPackageName() + "#" + this.extension.getVersionCode();
                    values.put("app_id", appId);
                    values.put("feature", feature);
                    values.put("extra", "getDefaultSensor");
                    Intent intent = new Intent();
                    intent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
                    intent.putExtra("data", values);
                    intent.setPackage("com.samsung.android.providers.context");
                    context.sendBroadcast(intent);
                }
            } else {
                Log.d("SM_SDK", " com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY is not allowed ");
            }
        } else {
            Log.d("SM_SDK", "Add com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission");
        }

    }

    /**
     * Reads the survey-mode flag by reflection. It first tries the FloatingFeature class with
     * getEnableStatus, and if any step of that throws, it tries SemFloatingFeature with
     * getBoolean. If the second attempt also throws, the outer catch returns false, so a device
     * without either class reports survey mode as off.
     */
    private boolean isSurveyModeEnabled() {
        try {
            Class featureClass = null;
            Object instance = null;
            boolean isEnabled = false;

            try {
                featureClass = Class.forName("com.samsung.android.feature.FloatingFeature");
                instance = featureClass.getMethod("getInstance").invoke(null);
                Method statusMethod = featureClass.getMethod("getEnableStatus", new Class[]{String.class});
                isEnabled = ((Boolean) statusMethod.invoke(instance, new Object[]{"SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE"})).booleanValue();
                Log.d("SecFloating", "floating feature : " + isEnabled);
            } catch (Exception e) {
                Log.d("SecFloating", "Floating feature is not supported (non-samsung device)");
                featureClass = Class.forName("com.samsung.android.feature.SemFloatingFeature");
                instance = featureClass.getMethod("getInstance").invoke(null);
                Method statusMethod = featureClass.getMethod("getBoolean", new Class[]{String.class});
                isEnabled = ((Boolean) statusMethod.invoke(instance, new Object[]{"SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE"})).booleanValue();
                Log.d("SecFloating", "floating feature : " + isEnabled);
            }

            return isEnabled;
        } catch (Exception e) {
            Log.d("SecFloating", "Floating feature is not supported this device (non-samsung device)");
            return false;
        }
    }

    /**
     * Removes the adapter for this listener and stops its delivery; a listener that was never
     * requested, or was already cancelled, returns quietly. The map removal and the stop call both
     * happen under the triggerListeners lock.
     */
    public void cancelTriggerSensor(StriggerEventListener listener, Ssensor sensor) {
        if (listener == null) {
            throw new IllegalArgumentException("SensorExtension listener is null");
        } else if (sensor == null) {
            throw new IllegalArgumentException("SensorExtension sensor is null");
        } else if (Ssensor.getReportingMode(sensor.getType()) != 1) {
            throw new IllegalArgumentException("SensorExtensionThis sensor is not one time event");
        } else if (this.sensorManager == null) {
            throw new IllegalStateException("SensorExtension Fail to access SensorService.");
        } else {
            synchronized (this.triggerListeners) {
                if (!this.triggerListeners.containsKey(listener)) {
                    return;
                }

                this.currentListener = (SsensorManager.ListenerAdapter) this.triggerListeners.remove(listener);
                if (this.currentListener == null) {
                    return;
                }

                int sensorType = this.toSensorType(sensor.getType());
                // requestTriggerSensor started UV either through MaximUVSensor or as a continuous
                // platform listener, so it must be stopped the same way; other types use the
                // platform trigger cancel.
                if (sensor.getType() == Ssensor.TYPE_ULTRA_VIOLET) {
                    if (this.uvSensorIsMaxim) {
                        this.maximUVSensor.unregister(this.currentListener);
                    } else {
                        this.sensorManager.unregisterListener(this.currentListener);
                    }
                } else {
                    this.sensorManager.cancelTriggerSensor(this.currentListener, this.sensorManager.getDefaultSensor(sensorType));
                }
            }

        }
    }

    /**
     * Permission checks apply only to types in range; any other type skips them and returns null
     * after a log line.
     */
    public Ssensor getDefaultSensor(int type) {
        if (type >= Ssensor.TYPE_ULTRA_VIOLET && type <= Ssensor.TYPE_HRM_LED_BLUE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.context.checkCallingOrSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("android.permission.BODY_SENSORS was not declared");
                }
            } else if (this.context.checkCallingOrSelfPermission("com.samsung.permission.SSENSOR_HRM_RAW_PPG") != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("com.samsung.permission.SSENSOR_HRM_RAW_PPG was not declared");
            }
        }

        // Each call wraps the platform sensor in a new Ssensor and sends a survey log; null means
        // the device has no sensor of that type.
        if (type >= Ssensor.TYPE_ULTRA_VIOLET && type <= Ssensor.TYPE_HRM_LED_BLUE) {
            int sensorType = this.toSensorType(type);
            Sensor defaultSensor = this.sensorManager.getDefaultSensor(sensorType);

            try {
                this.sendSurveyLog(this.context);
            } catch (SecurityException e) {
                throw new SecurityException("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission is required.");
            }

            return defaultSensor == null ? null : new Ssensor(defaultSensor);
        } else {
            Log.d(TAG, "Passed type is not supported in this device.");
            return null;
        }
    }

    /**
     * TYPE_ALL returns the constructor's list itself, while a specific type returns a new
     * unmodifiable list of the matching entries, which is empty when none match.
     */
    public List getSensorList(int type) {
        if (this.sensorManager == null) {
            throw new IllegalStateException("SensorExtension : This is not instance.");
        } else if (type == Ssensor.TYPE_ALL) {
            return this.sensorList;
        } else {
            ArrayList sensors = new ArrayList();

            for (Object item : this.sensorList) {
                Ssensor sensor = (Ssensor) item;
                if (sensor.getType() == type) {
                    sensors.add(sensor);
                }
            }

            return Collections.unmodifiableList(sensors);
        }
    }

    /**
     * Registers a continuous listener for one HRM LED sensor, reusing the listener's adapter if it
     * already has one, so every sensor of that listener feeds a single platform listener.
     */
    public boolean registerListener(SsensorEventListener listener, Ssensor sensor, int rate) {
        if (listener == null) {
            throw new IllegalArgumentException("SensorExtension listener is null !");
        } else if (sensor == null) {
            throw new IllegalArgumentException("SensorExtension sensor is null !");
        } else if (Ssensor.getReportingMode(sensor.getType()) != 0) {
            throw new IllegalArgumentException("SensorExtensionThis sensor is not continuous Event");
        } else {
            this.currentListener = (SsensorManager.ListenerAdapter) this.continuousListeners.get(listener);
            if (this.currentListener == null) {
                this.currentListener = this.wrapListener(listener);
                this.continuousListeners.put(listener, this.currentListener);
            }

            this.registrations.add(new SsensorManager.RegisteredListener(sensor, listener));
            if (this.currentListener == null) {
                return false;
            } else {
                int sensorType = this.toSensorType(sensor.getType());
                if (sensorType < 0) {
                    return false;
                } else if (sensor.getType() < Ssensor.TYPE_HRM_LED_IR || sensor.getType() > Ssensor.TYPE_HRM_LED_BLUE) {
                    return false;
                } else {
                    // Only the platform's named delays from SENSOR_DELAY_FASTEST (0) to
                    // SENSOR_DELAY_NORMAL (3) pass through unchanged; anything else, such as 5 or
                    // a microsecond period like 20000, becomes SENSOR_DELAY_NORMAL.
                    if (rate < SensorManager.SENSOR_DELAY_FASTEST || rate > SensorManager.SENSOR_DELAY_NORMAL) {
                        rate = SensorManager.SENSOR_DELAY_NORMAL;
                    }

                    return this.sensorManager.registerListener(this.currentListener, this.sensorManager.getDefaultSensor(sensorType), rate);
                }
            }
        }
    }

    /**
     * Starts one-shot delivery for the sensor. The adapter stays in triggerListeners until
     * cancelTriggerSensor removes it, and for UV the adapter makes that call itself once it has
     * delivered a result.
     */
    public boolean requestTriggerSensor(StriggerEventListener listener, Ssensor sensor) {
        if (listener == null) {
            throw new IllegalArgumentException("SensorExtension : passed parameter listener is null.");
        } else if (sensor == null) {
            throw new IllegalArgumentException("SensorExtension : passed parameter sensor is null.");
        } else if (Ssensor.getReportingMode(sensor.getType()) != 1) {
            throw new IllegalArgumentException("SensorExtension : This sensor is not one time event.");
        } else if (this.sensorManager == null) {
            throw new IllegalStateException("SensorExtension : This is not instance.");
        } else {
            this.currentListener = (SsensorManager.ListenerAdapter) this.triggerListeners.get(listener);
            if (this.currentListener == null) {
                this.currentListener = this.wrapTriggerListener(listener);
                this.triggerListeners.put(listener, this.currentListener);
            }

            if (this.currentListener == null) {
                return false;
            } else {
                int sensorType = this.toSensorType(sensor.getType());
                if (sensorType < 0) {
                    return false;
                } else {
                    boolean requested = false;
                    // On the UV path, a Maxim sensor is registered through MaximUVSensor and any
                    // other UV sensor as a continuous platform listener; either way the adapter
                    // turns the first result into a trigger and cancels. Other types use the
                    // platform's one-shot trigger request.
                    if (sensor.getType() == Ssensor.TYPE_ULTRA_VIOLET) {
                        if (this.uvSensorIsMaxim) {
                            requested = this.maximUVSensor.register(this.currentListener, 5000, 10000);
                        } else {
                            requested = this.sensorManager.registerListener(this.currentListener, this.uvSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    } else {
                        requested = this.sensorManager.requestTriggerSensor(this.currentListener, this.sensorManager.getDefaultSensor(sensorType));
                    }

                    return requested;
                }
            }
        }
    }

    /**
     * Removes this listener from one sensor and throws IllegalArgumentException if the listener
     * has no adapter. The adapter leaves continuousListeners only when no recorded registration
     * for the listener remains, so a listener on two sensors keeps its adapter after the first
     * unregister.
     */
    public void unregisterListener(SsensorEventListener listener, Ssensor sensor) {
        if (listener == null) {
            throw new IllegalArgumentException("SensorExtension listener is null");
        } else if (sensor == null) {
            throw new IllegalArgumentException("SensorExtension sensor is null");
        } else if (Ssensor.getReportingMode(sensor.getType()) != 0) {
            throw new IllegalArgumentException("SensorExtensionThis sensor is not continuous Event");
        } else {
            synchronized (this.continuousListeners) {
                if (!this.continuousListeners.containsKey(listener)) {
                    throw new IllegalArgumentException("SensorExtensionpassed parameter listener is not registered with the listener");
                } else {
                    this.currentListener = (SsensorManager.ListenerAdapter) this.continuousListeners.get(listener);
                    if (this.currentListener == null) {
                        throw new IllegalArgumentException("SensorExtensionpassed parameter listener is not registered with the listener");
                    } else {
                        // Removes every matching entry, duplicates included; index steps back
                        // after each removal because the list shifts left. For [A, A, B], removing
                        // the entry at 0 leaves [A, B] and the step back lets the next pass check
                        // index 0 again. Matching relies on equals of Ssensor and of the listener.
                        for (int index = 0; index < this.registrations.size(); ++index) {
                            if (((SsensorManager.RegisteredListener) this.registrations.get(index)).sensor.equals(sensor) && ((SsensorManager.RegisteredListener) this.registrations.get(index)).listener.equals(listener)) {
                                this.registrations.remove(index);
                                --index;
                            }
                        }

                        this.hasRemainingListener = false;

                        for (int index = 0; index < this.registrations.size(); ++index) {
                            if (((SsensorManager.RegisteredListener) this.registrations.get(index)).listener.equals(listener)) {
                                this.hasRemainingListener = true;
                            }
                        }

                        if (!this.hasRemainingListener) {
                            this.continuousListeners.remove(listener);
                        }

                        // The platform unregister names only this sensor, so the shared adapter
                        // keeps receiving events for the listener's other sensors.
                        if (sensor.getType() >= Ssensor.TYPE_HRM_LED_IR && sensor.getType() <= Ssensor.TYPE_HRM_LED_BLUE) {
                            this.sensorManager.unregisterListener(this.currentListener, this.sensorManager.getDefaultSensor(this.toSensorType(sensor.getType())));
                        }

                    }
                }
            }
        }
    }

    // Bridges Android and Maxim UV sensor callbacks to the extension's listeners.
    private class ListenerAdapter extends TriggerEventListener implements SensorEventListener, UvResultCallback {
        /**
         * Each constructor sets only one of these two fields, and which one is used depends on the
         * callback that runs.
         */
        private StriggerEventListener triggerListener = null;
        private SsensorEventListener sensorListener = null;

        public ListenerAdapter(SsensorEventListener listener) {
            this.sensorListener = listener;
        }

        public ListenerAdapter(StriggerEventListener listener) {
            this.triggerListener = listener;
        }

        @Override
        public void onResult(UvResult result) {
            Ssensor sensor = SsensorManager.this.getDefaultSensor(Ssensor.TYPE_ULTRA_VIOLET);
            this.triggerListener.onTrigger(new SsensorEvent(sensor, result));
            SsensorManager.this.cancelTriggerSensor(this.triggerListener, sensor);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // A UV event from the platform path is treated as a trigger: it goes once to
            // triggerListener, and the cancel then stops the continuous registration made in
            // requestTriggerSensor. Events of other types go to sensorListener unless
            // Ssensor.getReportingMode returns 1 for the event's platform type.
            if (event.sensor.getType() == SsensorManager.this.toSensorType(Ssensor.TYPE_ULTRA_VIOLET)) {
                Ssensor sensor = SsensorManager.this.getDefaultSensor(Ssensor.TYPE_ULTRA_VIOLET);
                this.triggerListener.onTrigger(new SsensorEvent(event));
                SsensorManager.this.cancelTriggerSensor(this.triggerListener, sensor);
            } else if (Ssensor.getReportingMode(event.sensor.getType()) != 1) {
                this.sensorListener.OnSensorChanged(new SsensorEvent(event));
            }
        }

        @Override
        public void onTrigger(TriggerEvent event) {
        }
    }

    /**
     * Records one registerListener call as a sensor and listener pair; unregisterListener compares
     * entries field by field.
     */
    private static class RegisteredListener {
        Ssensor sensor;
        SsensorEventListener listener;

        RegisteredListener(Ssensor sensor, SsensorEventListener listener) {
            this.sensor = sensor;
            this.listener = listener;
        }
    }
}
