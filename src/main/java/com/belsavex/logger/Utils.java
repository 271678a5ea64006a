/*
 * Gathers static helpers for an Android app that talks to Bluetooth devices: turning request codes
 * into the runtime permission names to ask for, locating app storage and its free space, decoding
 * URL text, and rendering GATT status, PHY, bond and connection values as readable log strings.
 * getPermissionsList is the densest path. It branches on the running Android version, on the app's
 * target version through isTargetingAndroid12, and on the native areBackgroundOperationsEnabled
 * flag, and it calls itself to assemble the combined pack list. The status constants feed
 * statusToString and the request codes feed getPermissionsList.
 */
package com.belsavex.logger;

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
import java.util.UUID;

public class Utils {

    /**
     * These status values sit outside the BluetoothGatt constants, and statusToString matches them
     * alongside the platform ones, so each must differ from every other case label or the switch
     * will not compile.
     */
    public static final int GATT_CONN_L2C_FAILURE = 1;  /* General L2CAP failure */
    public static final int GATT_CONN_TIMEOUT = 8; /* 0x08 connection timeout  */
    public static final int GATT_CONN_TERMINATE_PEER_USER = 19; /* 0x13 connection terminated by peer user  */
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22; /* 0x16 connection terminated by local host  */
    public static final int GATT_AUTH_FAIL = 137; /* 0x89 GATT authentication failure */
    public static final int GATT_ERROR = 133;   /* 0x85 unknown error */
    public static final int GATT_NO_RESOURCES = 128;   /* 0x80 no resources */
    public static final int GATT_INTERNAL_ERROR = 129;   /* 0x81 internal error */
    public static final int GATT_OPERATION_IN_PROGRESS = 254;   /* 0xFE operation in progress */
    public static final int GATT_CONFIG_ERROR = 253;   /* 0xFD invalid input or configuration error */
    public static final int GATT_CONN_CANCEL = 256; /* 0x100 connection cancelled */
    public static final int GATT_CONN_LMP_TIMEOUT = 34; /* 0x22 connection failed for LMP response tout */
    public static final int GATT_CONN_FAIL_ESTABLISH = 62; /* 0x3E connection failed to establish */

    /**
     * These request codes select a permission list in getPermissionsList; any other value,
     * including the unassigned 21 and 27, yields an empty array.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSIONS = 10;
    public static final int REQUEST_IMAGE_PICKER_PERMISSIONS = 11;
    public static final int REQUEST_PULSE_CAMERA_PERMISSIONS = 12;
    public static final int REQUEST_CALL_PHONE_PERMISSIONS = 13;
    public static final int REQUEST_READ_CONTACTS_PERMISSIONS = 14;
    public static final int REQUEST_STORAGE_PERMISSIONS = 15;
    public static final int REQUEST_LOCATION_PERMISSIONS = 16;
    public static final int REQUEST_AVATAR_CAMERA_PERMISSIONS = 17;
    public static final int REQUEST_READ_PHONE_STATE_PERMISSIONS = 18;
    public static final int REQUEST_LIFE365_PACK_PERMISSIONS = 19;
    public static final int REQUEST_SAMSUNG_SENSORS_PERMISSIONS = 20;
    public static final int REQUEST_ACTIVITY_DETECTION_PERMISSIONS = 22;
    public static final int REQUEST_BACKGROUND_LOCATION_PERMISSIONS = 23;
    public static final int REQUEST_BLUETOOTH_ADVERTISEMENT_PERMISSIONS = 24;
    public static final int REQUEST_REMINDERS_PERMISSIONS = 25;
    public static final int REQUEST_NOTIFICATIONS_PERMISSIONS = 26;
    public static final int REQUEST_RECORD_AUDIO_PERMISSIONS = 28;
    public static final int REQUEST_CAMERA_QR_CODE_PERMISSIONS = 29;

    /**
     * Declared native, so their bodies live in loaded native code; areBackgroundOperationsEnabled
     * decides whether background location joins the Bluetooth list on Android 10.
     */
    public static native boolean shouldKeepForegroundService();
    public static native void postForegroundServiceCheck();
    public static native boolean areBackgroundOperationsEnabled();

    public static String getExternalStorageDir(Context context) {
        File dir;

        // A null context yields an empty path, which getDirFreeSpace then reports as 0 bytes.
        if(context == null) {
            return "";
        }

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // getExternalFilesDir can return null; the resulting NullPointerException lands in
                // the catch, which falls back to the shared external storage root.
                dir = new File(context.getExternalFilesDir(null).getAbsolutePath());

                // The app-specific directory may not exist yet, so it is created before its path
                // is handed out.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception e) {
                dir = Environment.getExternalStorageDirectory();
            }
        } else {
            // When storage is not mounted, the shared root path is returned anyway rather than an
            // empty string.
            dir = Environment.getExternalStorageDirectory();
        }
        return dir.getAbsolutePath();
    }

    public static long getDirFreeSpace(String _path) {
        // Null or empty paths short-circuit to 0 so StatFs is never built on them.
        if (_path == null || _path.isEmpty()) {
            return 0;
        }

        final StatFs stat = new StatFs(_path);
        // Free bytes are block size times available blocks, both long, so large volumes do not
        // overflow int: 4096 × 250000 gives 1024000000.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    public static String generateRandomUUIDString() {
        return UUID.randomUUID().toString();
    }

    public static String decodeURL(String names) {
        String convertedString = names;

        try {
            // Percent escapes are decoded as UTF-8 and '+' becomes a space, so "a%20b+c" becomes
            // "a b c"; if the encoding were rejected, the input string is returned as it came.
            convertedString = URLDecoder.decode(names, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return convertedString;
    }

    public static String[] getPermissionsList(Context context, int permission_id) {
        // Each case returns a fresh array; a code with nothing to request on this Android version
        // breaks out to the empty array at the end, so callers should treat length 0 as nothing to
        // ask for.
        switch (permission_id) {
            // Three distinct camera features share the same single CAMERA permission.
            case Utils.REQUEST_CAMERA_QR_CODE_PERMISSIONS:
            case Utils.REQUEST_AVATAR_CAMERA_PERMISSIONS:
            case Utils.REQUEST_PULSE_CAMERA_PERMISSIONS:
                return new String[]{Manifest.permission.CAMERA};
            case Utils.REQUEST_STORAGE_PERMISSIONS:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case Utils.REQUEST_LOCATION_PERMISSIONS:
                return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            case Utils.REQUEST_BLUETOOTH_PERMISSIONS:
                // Before Android 10 only coarse location is requested.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                } else if (!isTargetingAndroid12(context)) {
                    // On Android 10 with background operations enabled, background location is requested too
                    return areBackgroundOperationsEnabled() && (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                        ? new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION }
                        : new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
                } else {
                    // Reached only when both the device and the target SDK are Android 12 or
                    // later, and then the Bluetooth connect and scan permissions replace location.
                    // An Android 11 device with target 31 fails isTargetingAndroid12 and gets
                    // coarse plus fine location instead.
                    return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                }
            case Utils.REQUEST_RECORD_AUDIO_PERMISSIONS:
                return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
            case Utils.REQUEST_READ_PHONE_STATE_PERMISSIONS:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
            case Utils.REQUEST_CALL_PHONE_PERMISSIONS:
                return new String[]{Manifest.permission.CALL_PHONE};
            case Utils.REQUEST_READ_CONTACTS_PERMISSIONS:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case Utils.REQUEST_BLUETOOTH_ADVERTISEMENT_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{Manifest.permission.BLUETOOTH_ADVERTISE};
                }
                // Below Android 12 nothing is requested, and break leads to the empty array.
                break;
            case Utils.REQUEST_BACKGROUND_LOCATION_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                }
                break;
            case Utils.REQUEST_LIFE365_PACK_PERMISSIONS:
                final ArrayList<String> life365PermissionsList = new ArrayList<>();
                // Phone state always comes first, storage is added only before Android 10, and the
                // Bluetooth entries come last.
                life365PermissionsList.add(Manifest.permission.READ_PHONE_STATE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    life365PermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    life365PermissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                // Reuses the Bluetooth case by recursion so the pack follows the same version
                // rules: on Android 9 the result is READ_PHONE_STATE, READ_EXTERNAL_STORAGE,
                // WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION; on Android 12 targeting 12 it is
                // READ_PHONE_STATE, BLUETOOTH_CONNECT, BLUETOOTH_SCAN.
                life365PermissionsList.addAll(Arrays.asList(getPermissionsList(context, REQUEST_BLUETOOTH_PERMISSIONS)));

                // The array is sized exactly, so toArray fills it in place instead of allocating
                // another.
                final String[] permissions = new String[life365PermissionsList.size()];
                life365PermissionsList.toArray(permissions);
                return permissions;
            case Utils.REQUEST_SAMSUNG_SENSORS_PERMISSIONS:
                return new String[]{Manifest.permission.BODY_SENSORS};
            case Utils.REQUEST_ACTIVITY_DETECTION_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return new String[]{Manifest.permission.ACTIVITY_RECOGNITION};
                }
                break;
            case Utils.REQUEST_REMINDERS_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM};
                }
                break;
            case Utils.REQUEST_NOTIFICATIONS_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.POST_NOTIFICATIONS};
                }
                break;
            default:
                break;
        }
        // Shared result for unknown codes and for the version-gated cases that break out.
        return new String[0];
    }

    public static boolean isTargetingAndroid12(Context context) {
        // Both the running platform and the manifest target must be Android 12 (API 31) or newer;
        // a target of 30 on an Android 13 device returns false and keeps the location-based
        // Bluetooth permissions.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S);
    }

    /*
    GATT Status Codes
     */
    public static String statusToString(final int status) {

        // Every branch appends the raw number in parentheses, so 133 gives "GATT_ERROR (133)" and
        // an unlisted 999 gives "Unknown (999)".
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS (" + status + ")";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION (" + status + ")";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION (" + status + ")";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE (" + status + ")";
            case GATT_AUTH_FAIL:
                return "GATT_AUTH_FAIL (" + status + ")";
            case GATT_NO_RESOURCES:
                return "GATT_NO_RESOURCES (" + status + ")";
            case GATT_INTERNAL_ERROR:
                return "GATT_INTERNAL_ERROR (" + status + ")";
            case GATT_OPERATION_IN_PROGRESS:
                return "GATT_OPERATION_IN_PROGRESS (" + status + ")";
            case GATT_CONFIG_ERROR:
                return "GATT_CONFIG_ERROR (" + status + ")";
            case GATT_CONN_CANCEL:
                return "GATT_CONN_CANCEL (" + status + ")";
            case GATT_CONN_LMP_TIMEOUT:
                return "GATT_CONN_LMP_TIMEOUT (" + status + ")";
            case GATT_CONN_FAIL_ESTABLISH:
                return "GATT_CONN_FAIL_ESTABLISH (" + status + ")";
            case GATT_ERROR:
                return "GATT_ERROR (" + status + ")";
            case GATT_CONN_TIMEOUT:
                return "GATT_CONN_TIMEOUT (" + status + ")";
            case GATT_CONN_TERMINATE_PEER_USER:
                return "GATT_CONN_TERMINATE_PEER_USER (" + status + ")";
            case GATT_CONN_TERMINATE_LOCAL_HOST:
                return "GATT_CONN_TERMINATE_LOCAL_HOST (" + status + ")";
            case GATT_CONN_L2C_FAILURE:
                return "GATT_CONN_L2C_FAILURE (" + status + ")";
            default:
                return "Unknown (" + status + ")";
        }
    }

    public static String phyToString(final int phy) {
        // Names only the three LE PHY constants; any other value, such as 0, falls to the Unknown
        // form with the number.
        switch (phy) {
            case BluetoothDevice.PHY_LE_1M:
                return "PHY_LE_1M";
            case BluetoothDevice.PHY_LE_2M:
                return "PHY_LE_2M";
            case BluetoothDevice.PHY_LE_CODED:
                return "PHY_LE_CODED";
            default:
                return "Unknown (" + phy + ")";
        }
    }

    /*
    BluetoothDevice (Bond) states
     */
    public static String bondStateToString(final int state) {
        // Maps the three bond states, and anything else keeps its number in the Unknown text.
        switch (state) {

            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                return "Unknown (" + state + ")";
        }
    }

    public static String bluetoothConnectionStateToString(final int state) {
        // Names the four BluetoothProfile connection states without the numeric value, unlike
        // statusToString; unlisted values print as Unknown with the number.
        switch (state) {

            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "Unknown (" + state + ")";
        }
    }

    /**
     * Outcome values for Bluetooth transport operations, ranging from OK through specific
     * Bluetooth failures to FATAL_ERROR.
     */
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
    }

}
