/*
 * Android helpers for storage paths and free space, URL decoding, UUID strings, and readable names
 * for GATT status, PHY, bond-state and connection-state integers. getPermissionsList maps the
 * REQUEST_* codes to the runtime permission names to ask for on the running OS version. For the
 * Bluetooth list it consults the native areBackgroundOperationsEnabled and isTargetingAndroid12,
 * and it reuses that list for the LIFE365 pack. In the to-string methods, unknown values fall back
 * to "Unknown (n)" so the raw number still shows.
 */
package com.dalnozo.logger;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Utils {
    /**
     * These GATT status codes are named by statusToString alongside the BluetoothGatt constants.
     */
    public static final int GATT_CONN_L2C_FAILURE             = 1;
    public static final int GATT_CONN_TIMEOUT                 = 0x08;
    public static final int GATT_CONN_TERMINATE_PEER_USER     = 0x13;
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST    = 0x16;
    public static final int GATT_CONN_LMP_TIMEOUT             = 0x22;
    public static final int GATT_CONN_FAIL_ESTABLISH          = 0x3E;
    public static final int GATT_ERROR                        = 0x85;
    public static final int GATT_AUTH_FAIL                    = 0x89;
    public static final int GATT_NO_RESOURCES                 = 0x80;
    public static final int GATT_INTERNAL_ERROR               = 0x81;
    public static final int GATT_CONFIG_ERROR                 = 0xfd;
    public static final int GATT_OPERATION_IN_PROGRESS        = 0xfe;
    public static final int GATT_CONN_CANCEL                  = 0x0100;

    public enum TransportOperationResult {
        OK,
        NO_SUCH_DEVICE_IN_BLUETOOTH_MANAGER,
        ERROR_CREATE_BOND_CALL,
        ERROR,
        CONNECT_ERROR,
        BLUETOOTH_OPERATION_ERROR,
        BLUETOOTH_OPERATION_TIMEOUT,
        GATT_ERROR,
        FATAL_ERROR
    };

    public static native boolean areBackgroundOperationsEnabled();
    public static native boolean shouldKeepForegroundService();
    public static native void postForegroundServiceCheck();

    /**
     * A null context returns "".
     */
    public static String getExternalStorageDir(Context context) {
        if (context == null)
            return "";

        File dbDir;
        // With media mounted, the app-specific external files directory is used and created if
        // missing. Any exception on that path, such as getExternalFilesDir returning null so
        // getAbsolutePath throws, falls back to the shared external storage root.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                dbDir = new File(context.getExternalFilesDir(null).getAbsolutePath());
                if (!dbDir.exists())
                    dbDir.mkdirs();
            } catch (Exception e) {
                dbDir = Environment.getExternalStorageDirectory();
            }
        } else {
            // Media that is not mounted still returns the shared root path; nothing here checks
            // that it is usable.
            dbDir = Environment.getExternalStorageDirectory();
        }
        return dbDir.getAbsolutePath();
    }

    public static long getDirFreeSpace(String path) {
        // A null or empty path reports 0 without querying StatFs.
        if (path == null || path.isEmpty())
            return 0;

        StatFs stat = new StatFs(path);
        // Bytes available to the app are block size times available blocks, e.g. 4096 × 250000 =
        // 1,024,000,000. Both factors are longs, so sizes beyond the int range don't wrap.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    public static String generateRandomUUIDString() {
        return UUID.randomUUID().toString();
    }

    public static String decodeURL(String source) {
        try {
            // Decodes %XX escapes as UTF-8 and turns '+' into a space, e.g. "a%20b+c" becomes "a b
            // c".
            return URLDecoder.decode(source, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On that exception the input is returned undecoded.
            return source;
        }
    }

    /**
     * These codes are the keys for getPermissionsList. The value 21 has no case there, so, like
     * any other unlisted code, it yields an empty array.
     */
    static public final int REQUEST_BLUETOOTH_PERMISSIONS = 10;
    static public final int REQUEST_IMAGE_PICKER_PERMISSIONS = 11;
    static public final int REQUEST_PULSE_CAMERA_PERMISSIONS = 12;
    static public final int REQUEST_CALL_PHONE_PERMISSIONS = 13;
    static public final int REQUEST_READ_CONTACTS_PERMISSIONS = 14;
    static public final int REQUEST_STORAGE_PERMISSIONS = 15;
    static public final int REQUEST_LOCATION_PERMISSIONS = 16;
    static public final int REQUEST_AVATAR_CAMERA_PERMISSIONS = 17;
    static public final int REQUEST_READ_PHONE_STATE_PERMISSIONS = 18;
    static public final int REQUEST_LIFE365_PACK_PERMISSIONS = 19;
    static public final int REQUEST_SAMSUNG_SENSORS_PERMISSIONS = 20;
    static public final int REQUEST_ACTIVITY_DETECTION_PERMISSIONS = 22;
    static public final int REQUEST_BACKGROUND_LOCATION_PERMISSIONS = 23;
    static public final int REQUEST_BLUETOOTH_ADVERTISEMENT_PERMISSIONS = 24;
    static public final int REQUEST_REMINDERS_PERMISSIONS = 25;
    static public final int REQUEST_NOTIFICATIONS_PERMISSIONS = 26;

    /**
     * Returns the permission names for a code on the running SDK. A code with no case, or one
     * whose version checks all fail, yields an empty array.
     */
    public static String[] getPermissionsList(Context context, int permission_id) {
        switch(permission_id) {
            // When their version check fails, these five cases fall through in order. Each later
            // check needs the same or a higher SDK (Q, Q, S, S, TIRAMISU), so once one fails the
            // rest fail too and control reaches the break. Example: REQUEST_REMINDERS_PERMISSIONS
            // on API 30 fails the S check, then the TIRAMISU check, and returns {}.
            case REQUEST_ACTIVITY_DETECTION_PERMISSIONS:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    return new String[]{Manifest.permission.ACTIVITY_RECOGNITION};
            case REQUEST_BACKGROUND_LOCATION_PERMISSIONS:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            case REQUEST_BLUETOOTH_ADVERTISEMENT_PERMISSIONS:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return new String[]{"android.permission.BLUETOOTH_ADVERTISE"};
            case REQUEST_REMINDERS_PERMISSIONS:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return new String[]{"android.permission.SCHEDULE_EXACT_ALARM"};
            case REQUEST_NOTIFICATIONS_PERMISSIONS:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    return new String[]{"android.permission.POST_NOTIFICATIONS"};
                break;
            case REQUEST_BLUETOOTH_PERMISSIONS:
                /*  When targeting Android 12, the Bluetooth permissions are requested
                    instead of the location ones.
                */
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                else if(!isTargetingAndroid12(context)) {
                    // isTargetingAndroid12 needs both the device and the app's target SDK at S or
                    // above, so an app targeting an older SDK on an Android 12 device still lands
                    // here. Background location is added only on exactly API 29 and only when the
                    // native setting enables background work; above Q the result is just the
                    // coarse and fine location pair.
                    if (areBackgroundOperationsEnabled() && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                        return new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        };
                    else
                        return new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        };
                }
                else
                    return new String[]{
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_SCAN"
                };
            // Every path of the Bluetooth case returns, so it never falls into this case.
            case REQUEST_STORAGE_PERMISSIONS:
                return new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            case REQUEST_PULSE_CAMERA_PERMISSIONS:
                return new String[] {
                        Manifest.permission.CAMERA
                };
            case REQUEST_AVATAR_CAMERA_PERMISSIONS:
                // Avatar camera asks for nothing and returns the same empty array as an unknown
                // code.
                return new String[]{};
            case REQUEST_CALL_PHONE_PERMISSIONS:
                return new String[] {
                        Manifest.permission.CALL_PHONE
                };
            case REQUEST_READ_CONTACTS_PERMISSIONS:
                return new String[] {
                        Manifest.permission.READ_CONTACTS
                };
            case REQUEST_LOCATION_PERMISSIONS:
                return new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            case REQUEST_SAMSUNG_SENSORS_PERMISSIONS:
                return new String[]{
                        Manifest.permission.BODY_SENSORS
                };
            case REQUEST_READ_PHONE_STATE_PERMISSIONS:
                return new String[] {
                        Manifest.permission.READ_PHONE_STATE
                };
            case REQUEST_LIFE365_PACK_PERMISSIONS:
                // On API 28, for example, this builds READ_PHONE_STATE, read storage, write
                // storage and, from the Bluetooth case, coarse location: four entries.
                List<String> lifepack_permissions = new ArrayList<String>();
                lifepack_permissions.add(Manifest.permission.READ_PHONE_STATE);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    lifepack_permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    lifepack_permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                // The recursion is one level deep, because the Bluetooth case returns without
                // reaching this case again.
                lifepack_permissions.addAll(Arrays.asList(Utils.getPermissionsList(context, REQUEST_BLUETOOTH_PERMISSIONS)));
                String[] lifepack_permissions_array = new String[lifepack_permissions.size()];
                // toArray fills the pre-sized array in place, so the result has exactly the list's
                // length.
                lifepack_permissions.toArray(lifepack_permissions_array);
                return lifepack_permissions_array;
        }

        return new String[]{};
    }

    public static boolean isTargetingAndroid12(Context context){
        // Both the device SDK and targetSdkVersion must be S or higher, e.g. a device on API 31
        // with target 30 gives false. Because && short-circuits, the context is not touched on
        // devices below S.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
    }

    /**
     * Every branch appends the number, e.g. GATT_CONN_TIMEOUT gives "GATT_CONN_TIMEOUT (8)". Case
     * labels must stay distinct, so a new constant equal to an existing BluetoothGatt value will
     * not compile here.
     */
    public static String statusToString(int gatt_status) {
        switch (gatt_status) {
            case BluetoothGatt.GATT_SUCCESS: return "GATT_SUCCESS (" + gatt_status + ")";
            case GATT_INTERNAL_ERROR: return "GATT_INTERNAL_ERROR (" + gatt_status + ")";
            case GATT_NO_RESOURCES: return "GATT_NO_RESOURCES (" + gatt_status + ")";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE (" + gatt_status + ")";
            case GATT_CONN_L2C_FAILURE: return "GATT_CONN_L2C_FAILURE (" + gatt_status + ")";
            case GATT_CONN_TIMEOUT: return "GATT_CONN_TIMEOUT (" + gatt_status + ")";
            case GATT_ERROR: return "GATT_ERROR (" + gatt_status + ")";
            case GATT_CONN_TERMINATE_PEER_USER: return "GATT_CONN_TERMINATE_PEER_USER (" + gatt_status + ")";
            case GATT_CONN_TERMINATE_LOCAL_HOST: return "GATT_CONN_TERMINATE_LOCAL_HOST (" + gatt_status + ")";
            case GATT_CONN_LMP_TIMEOUT: return "GATT_CONN_LMP_TIMEOUT (" + gatt_status + ")";
            case GATT_CONN_FAIL_ESTABLISH: return "GATT_CONN_FAIL_ESTABLISH (" + gatt_status + ")";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "GATT_INSUFFICIENT_AUTHENTICATION (" + gatt_status + ")";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "GATT_INSUFFICIENT_ENCRYPTION (" + gatt_status + ")";
            case GATT_AUTH_FAIL: return "GATT_AUTH_FAIL (" + gatt_status + ")";
            case GATT_CONFIG_ERROR: return "GATT_CONFIG_ERROR (" + gatt_status + ")";
            case GATT_OPERATION_IN_PROGRESS: return "GATT_OPERATION_IN_PROGRESS (" + gatt_status + ")";
            case GATT_CONN_CANCEL: return "GATT_CONN_CANCEL (" + gatt_status + ")";
            default: return "Unknown (" + gatt_status + ")";
        }
    }

    /**
     * Known PHY values give bare names, and any other value gives "Unknown (n)" with its number.
     */
    public static String phyToString(int phy) {
        switch (phy) {
            case BluetoothDevice.PHY_LE_1M: return "PHY_LE_1M";
            case BluetoothDevice.PHY_LE_2M: return "PHY_LE_2M";
            case BluetoothDevice.PHY_LE_CODED: return "PHY_LE_CODED";
            default: return "Unknown (" + phy + ")";
        }
    }

    /**
     * Only the fallback carries the number, so a raw value shows in logs only for an unexpected
     * bond state.
     */
    public static String bondStateToString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE: return "BOND_NONE";
            case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
            default: return "Unknown (" + bondState + ")";
        }
    }

    /**
     * Maps the four BluetoothProfile states to short names; any other value prints as "Unknown
     * (n)".
     */
    public static String bluetoothConnectionStateToString(int connectionState) {
        switch (connectionState) {
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return "Unknown (" + connectionState + ")";
        }
    }
}
