/*
 * Sets up the sensor extension once per instance: initialize checks the context, the device vendor
 * and the body-sensor permission, then probes the platform SensorManager for a raw UV sensor and
 * four HRM LED sensors and records which ones exist. isFeatureEnabled answers from those recorded
 * flags and works only after initialize has marked the instance initialized, which initialize does
 * before making its own feature check. When a UV sensor is present, initialize copies two native
 * libraries bundled as classpath resources into the app cache directory and loads them. The
 * library paths and the load result are kept in static fields shared by all instances, and other
 * classes read this state through isInitialized, getJNIloaded and getUvAppCachePath.
 */
package com.samsung.android.sdk.sensorextension;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SsensorExtension implements SsdkInterface {
    /**
     * Feature types accepted by isFeatureEnabled; the valid range is 1 to MAX_FEATURE_TYPE, so
     * adding a type means raising that bound and adding a switch case.
     */
    public static final int TYPE_ULTRA_VIOLET = 1;
    public static final int TYPE_HRM_LED_IR = 2;
    public static final int TYPE_HRM_LED_RED = 3;
    public static final int TYPE_HRM_LED_GREEN = 4;
    public static final int TYPE_HRM_LED_BLUE = 5;
    private static final String VENDOR_MAXIM = "Maxim";
    private static final int VERSION_CODE = 13;
    private static final String VERSION_NAME = "1.2.1";
    private static final String TAG = "SensorExtension";
    private static final int MAX_FEATURE_TYPE = 5;
    /**
     * Static, so they hold whatever the last instance to run the UV setup in initialize wrote;
     * both stay empty strings until then.
     */
    private static String uvLibPath = "";
    private static String uvJniLibPath = "";
    /**
     * True only after System.load of the JNI library succeeded; static and shared by every
     * instance.
     */
    private static boolean jniLoaded = false;
    private SensorManager sensorManager;
    private Context context;
    private boolean initialized = false;
    /**
     * Guards probeSensors so the platform lookups run once per instance; initialize also reads it
     * to tell whether probing succeeded.
     */
    private boolean sensorsProbed = false;
    private boolean hasUvSensor = false;
    private boolean hasIrLed = false;
    private boolean hasRedLed = false;
    private boolean hasGreenLed = false;
    private boolean hasBlueLed = false;
    private boolean isMaximVendor = false;
    private boolean reservedFlag = false;

    /**
     * Looks up each raw sensor type with getDefaultSensor and sets the matching has* flag when a
     * sensor is returned; a UV sensor whose vendor string contains VENDOR_MAXIM in any letter case
     * also sets isMaximVendor. Throws NullPointerException when no context is stored or the system
     * returned no SensorManager.
     */
    private void probeSensors() throws NullPointerException {
        if (this.context == null || this.sensorManager == null) {
            throw new NullPointerException("SensorExtension : Context is null.");
        } else if (!this.sensorsProbed) {
            Sensor uvSensor = this.sensorManager.getDefaultSensor(Ssensor.RAW_TYPE_ULTRA_VIOLET);
            if (uvSensor != null) {
                this.hasUvSensor = true;
                if (uvSensor.getVendor().toLowerCase().contains(VENDOR_MAXIM.toLowerCase())) {
                    this.isMaximVendor = true;
                }
            }
            Sensor hrmLedIrSensor = this.sensorManager.getDefaultSensor(Ssensor.RAW_TYPE_HRM_LED_IR);
            Sensor hrmLedRedSensor = this.sensorManager.getDefaultSensor(Ssensor.RAW_TYPE_HRM_LED_RED);
            Sensor hrmLedGreenSensor = this.sensorManager.getDefaultSensor(Ssensor.RAW_TYPE_HRM_LED_GREEN);
            Sensor hrmLedBlueSensor = this.sensorManager.getDefaultSensor(Ssensor.RAW_TYPE_HRM_LED_BLUE);
            if (hrmLedIrSensor != null) {
                this.hasIrLed = true;
            }
            if (hrmLedRedSensor != null) {
                this.hasRedLed = true;
            }
            if (hrmLedGreenSensor != null) {
                this.hasGreenLed = true;
            }
            if (hrmLedBlueSensor != null) {
                this.hasBlueLed = true;
            }
            this.sensorsProbed = true;
        }
    }

    /**
     * Package-private so that SsensorManager can refuse an extension that has not finished
     * initialize.
     */
    boolean isInitialized() {
        return this.initialized;
    }

    protected boolean getJNIloaded() {
        return jniLoaded;
    }

    /**
     * Returns the full path of the extracted libuv.so, not just the directory; it is empty until
     * initialize has run the UV branch.
     */
    protected String getUvAppCachePath() {
        return uvLibPath;
    }

    @Override
    public int getVersionCode() {
        return VERSION_CODE;
    }

    @Override
    public String getVersionName() {
        return VERSION_NAME;
    }

    @Override
    public void initialize(Context context) throws SsdkUnsupportedException {
        // A second call on the same instance is rejected; a call that threw after this point
        // leaves initialized false, so it can be made again.
        if (this.initialized) {
            throw new IllegalStateException("SensorExtension : Already initialized.");
        } else if (context == null) {
            throw new IllegalArgumentException("SensorExtension : Context is null.");
        } else {
            try {
                // An IllegalStateException from getSystemService is rethrown as
                // IllegalArgumentException, so a bad context surfaces as an argument error.
                this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            } catch (IllegalStateException e) {
                throw new IllegalArgumentException("SensorExtension : passed context is Invalid.");
            }
            if (!SsdkVendorCheck.isSamsungDevice()) {
                throw new SsdkUnsupportedException(Build.BRAND + " is not supported.", 0);
            } else if (getVersionCode() >= VERSION_CODE) {
                this.initialized = false;
                this.context = context;
                // From API 23 (M) the runtime BODY_SENSORS permission is required; older releases
                // check the vendor permission string instead. Either failure throws
                // SecurityException before any sensor is probed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (this.context.checkCallingOrSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("android.permission.BODY_SENSORS was not declared");
                    }
                } else if (this.context.checkCallingOrSelfPermission("com.samsung.permission.SSENSOR_HRM_RAW_PPG") != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("com.samsung.permission.SSENSOR_HRM_RAW_PPG was not declared");
                }
                // A probe failure is only printed: sensorsProbed stays false, so initialized stays
                // false, and the isFeatureEnabled calls below then throw IllegalStateException.
                try {
                    this.probeSensors();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // initialized must be true before isFeatureEnabled runs, because that method
                // throws otherwise.
                if (this.sensorsProbed) {
                    this.initialized = true;
                }

                // If none of the five features is present, the instance goes back to uninitialized
                // and error code 1 is thrown; a single sensor of any type is enough to pass.
                if (!this.isFeatureEnabled(TYPE_ULTRA_VIOLET) && !this.isFeatureEnabled(TYPE_HRM_LED_IR) && !this.isFeatureEnabled(TYPE_HRM_LED_RED) && !this.isFeatureEnabled(TYPE_HRM_LED_GREEN) && !this.isFeatureEnabled(TYPE_HRM_LED_BLUE)) {
                    this.initialized = false;
                    throw new SsdkUnsupportedException("SensorExtension : This Device is not supported.", 1);
                } else {
                    this.initialized = true;
                    // The UV sensor needs its native libraries extracted to the cache dir and loaded
                    if (this.isFeatureEnabled(TYPE_ULTRA_VIOLET)) {
                        String uvLibAsset;
                        String uvJniLibAsset;
                        // The 64-bit assets are chosen when either ABI string contains "64":
                        // "arm64-v8a" selects libuv64.a, while "armeabi-v7a" with a second ABI
                        // that has no "64" selects libuv.a. Both variants are written under the
                        // same .so names below.
                        if (!Build.CPU_ABI.contains("64") && !Build.CPU_ABI2.contains("64")) {
                            uvLibAsset = "/native-lib/libuv.a";
                            uvJniLibAsset = "/native-lib/libMxmUVSensor-jni.a";
                        } else {
                            uvLibAsset = "/native-lib/libuv64.a";
                            uvJniLibAsset = "/native-lib/libMxmUVSensor-jni64.a";
                        }

                        File cacheDir = this.context.getCacheDir();
                        // With no cache directory the native setup is skipped silently, and
                        // jniLoaded keeps its previous value.
                        if (cacheDir != null) {
                            String cacheDirPath = cacheDir.getAbsolutePath();
                            uvLibPath = cacheDirPath + "/" + "libuv.so";
                            uvJniLibPath = cacheDirPath + "/" + "libMxmUVSensor-jni.so";
                            // A library is extracted only when its target file is absent, so a
                            // copy already in the cache from an earlier run is reused as is; only
                            // the final name is checked, never a leftover .part file.
                            if (!(new File(uvLibPath)).exists()) {
                                try {
                                    ResourceExtractor.copyResource(uvLibAsset, uvLibPath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Load errors are printed rather than thrown, so initialize still
                            // succeeds when the UV libraries cannot be loaded; callers see the
                            // outcome only through getJNIloaded.
                            try {
                                System.load(uvLibPath);
                            } catch (UnsatisfiedLinkError e) {
                                e.printStackTrace();
                            }
                            if (!(new File(uvJniLibPath)).exists()) {
                                try {
                                    ResourceExtractor.copyResource(uvJniLibAsset, uvJniLibPath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // jniLoaded reflects this load alone, not the libuv load above.
                            try {
                                System.load(uvJniLibPath);
                                jniLoaded = true;
                            } catch (UnsatisfiedLinkError e) {
                                e.printStackTrace();
                                jniLoaded = false;
                            }
                        }
                    }
                }
            } else {
                throw new SsdkUnsupportedException("This device is not supported.", 1);
            }
        }
    }

    @Override
    public boolean isFeatureEnabled(int type) {
        // initialized guards normal use, while context is null only if initialize never got far
        // enough to store one.
        if (!this.initialized) {
            throw new IllegalStateException("SensorExtension : initialize() should be called.");
        } else if (this.context == null) {
            throw new IllegalStateException("SensorExtension : initialize() is not called.");
        } else if (type >= 1 && type <= MAX_FEATURE_TYPE) {
            switch (type) {
                case TYPE_ULTRA_VIOLET:
                    return this.hasUvSensor;
                case TYPE_HRM_LED_IR:
                    return this.hasIrLed;
                case TYPE_HRM_LED_RED:
                    return this.hasRedLed;
                case TYPE_HRM_LED_GREEN:
                    return this.hasGreenLed;
                case TYPE_HRM_LED_BLUE:
                    return this.hasBlueLed;
                default:
                    return false;
            }
        } else {
            throw new IllegalArgumentException("SensorExtension : Type value is wrong.");
        }
    }

    private static class ResourceExtractor {
        /**
         * Streams a classpath resource to a file in 1024-byte chunks; a missing resource throws
         * FileNotFoundException before any file is created.
         */
        public static void copyResource(String assetPath, String localDestinationFullPath) throws IOException {
            byte[] buffer = new byte[1024];
            InputStream in = ResourceExtractor.class.getResourceAsStream(assetPath);
            if (in == null) {
                throw new FileNotFoundException("SensorExtension : not found in Java libs.");
            } else {
                // Copied under a temporary name first, so that a failed or interrupted copy never lands
                // under the library's name.
                File part = new File(localDestinationFullPath + ".part");
                OutputStream out = new FileOutputStream(part);

                try {
                    while (true) {
                        int read;
                        if ((read = in.read(buffer)) == -1) {
                            break;
                        }

                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                    in.close();
                }

                // renameTo signals failure only by returning false, so the failure is turned into
                // an IOException, which initialize prints.
                if (!part.renameTo(new File(localDestinationFullPath))) {
                    throw new IOException("SensorExtension : " + localDestinationFullPath + " could not be written.");
                }
            }
        }
    }

    private static class VersionConstants {
        public static final String VERSION_1_0_0 = "1.0.0";
        public static final String VERSION_1_0_2 = "1.0.2";
        public static final String VERSION_1_0_3 = "1.0.3";
        public static final String VERSION_1_0_4 = "1.0.4";
        public static final String VERSION_1_1_0 = "1.1.0";
        public static final String VERSION_1_1_1 = "1.1.1";
        public static final String VERSION_1_1_2 = "1.1.2";
        public static final String VERSION_1_1_3 = "1.1.3";
        public static final String VERSION_1_1_4 = "1.1.4";
        public static final String VERSION_1_1_5 = "1.1.5";
        public static final String VERSION_1_1_6 = "1.1.6";
        public static final String VERSION_1_2_0 = "1.2.0";
    }

    private static class FeatureCodes {
        public static final int FEATURE_CODE_1 = 1;
        public static final int FEATURE_CODE_2 = 2;
        public static final int FEATURE_CODE_3 = 3;
        public static final int FEATURE_CODE_4 = 4;
        public static final int FEATURE_CODE_5 = 5;
        public static final int FEATURE_CODE_6 = 6;
        public static final int FEATURE_CODE_7 = 7;
        public static final int FEATURE_CODE_8 = 8;
        public static final int FEATURE_CODE_9 = 9;
        public static final int FEATURE_CODE_10 = 10;
        public static final int FEATURE_CODE_11 = 11;
        public static final int FEATURE_CODE_12 = 12;
    }
}
