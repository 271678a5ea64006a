/*
 * Sends log text to a native log function with a numeric priority, and adds a one-time device
 * description before the first message that goes through str. It also formats byte arrays as hex
 * and takes a memory snapshot. The warn, err and one-argument str overloads all call str(String,
 * STLogPriority), which passes the enum ordinal to the native side. LogMemoryUsage calls the
 * native log directly, so it never triggers the device line.
 */
package com.dalnozo.logger;

import android.os.Build;
import android.os.Debug;

public class Logger {
    /**
     * The native side receives ordinals, from 0 for SLP_VERBOSE to 4 for SLP_CRITICAL, so
     * reordering or inserting constants changes the numbers it sees.
     */
    public enum STLogPriority {
        SLP_VERBOSE,
        SLP_INFO,
        SLP_WARNING,
        SLP_ERROR,
        SLP_CRITICAL,
    };

    /**
     * Set on the first str call, so later calls skip the device line.
     */
    private static boolean m_bDeviceInfo = false;

    private static native void log(String sText, int priority);

    public static void str(String sText, STLogPriority prio) {
        // The device line is written even when the text about to be logged is null or empty.
        if (!m_bDeviceInfo) {
            m_bDeviceInfo = true;

            log("Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                    STLogPriority.SLP_VERBOSE.ordinal());
        }

        if ((sText == null) || sText.isEmpty())
            return;

        log(sText, prio.ordinal());
    }

    public static void str(String sText) {
        str(sText, STLogPriority.SLP_VERBOSE);
    }

    public static void warn(String sText) {
        str(sText, STLogPriority.SLP_WARNING);
    }

    public static void err(String sText) {
        str(sText, STLogPriority.SLP_ERROR);
    }

    public static void err(String sText, Exception ex) {
        str(sText, STLogPriority.SLP_ERROR);
        // The stack trace goes to standard error through printStackTrace, not through the native
        // log.
        ex.printStackTrace();
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        if ((bytes == null)) {
            Logger.str("bytesToHex: invalid byte array", STLogPriority.SLP_ERROR);
            return "";
        }

        // Three chars per byte, including a trailing space, e.g. {0x0A, 0xFF} gives "0A FF ".
        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a negative byte into 0..255, e.g. (byte)-1 becomes 255, whose
            // nibbles 15 and 15 give "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 3 + 0] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }

        return new String(hexChars);
    }


    public static String bytesToHexNoSpaces(byte[] bytes) {
        // Two chars per byte, e.g. {0x0A, 0xFF} gives "0AFF".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2 + 0] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    public static void LogMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // The Runtime figures are the Java heap and the Debug figures are the native heap, all in
        // bytes; the native part prints as size(allocated/free).
        log("MedM Memory: total " + runtime.totalMemory() + " free " + runtime.freeMemory() + " max " + runtime.maxMemory()
                + " native " + Debug.getNativeHeapSize() +
                "(" + Debug.getNativeHeapAllocatedSize() + "/" + Debug.getNativeHeapFreeSize() + ")",
                STLogPriority.SLP_VERBOSE.ordinal());
    }

}
