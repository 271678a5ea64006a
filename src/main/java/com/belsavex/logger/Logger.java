/*
 * Passes text to a native log sink along with a priority number taken from STLogPriority's
 * ordinal, and puts a device description line before the first message of the process. The other
 * methods pick a priority or format byte arrays and heap figures.
 */
package com.belsavex.logger;

import android.os.Build;
import android.os.Debug;

public class Logger {

    /**
     * Only the ordinal reaches native code, from VERBOSE 0 through CRITICAL 4, so reordering the
     * constants changes the logged priorities.
     */
    public enum STLogPriority {
        SLP_VERBOSE,
        SLP_INFO,
        SLP_WARNING,
        SLP_ERROR,
        SLP_CRITICAL,
    }

    /**
     * Set on the first str call so the device line is logged only once.
     */
    private static boolean m_bDeviceInfo;

    private static native void log(String msg, int logPriority);
    public static void str(String msg, STLogPriority logPriority) {
        if (!m_bDeviceInfo)
        {
            m_bDeviceInfo = true;
            log("Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", STLogPriority.SLP_VERBOSE.ordinal());
        }
        // Null or empty messages are dropped, yet they still trigger the device line if it has not
        // been logged yet.
        if(msg != null && !msg.isEmpty()) {
            log(msg, logPriority.ordinal());
        }
    }

    public static void str(String msg) {
        str(msg, STLogPriority.SLP_VERBOSE);
    }

    public static void warn(String msg){
        str(msg, STLogPriority.SLP_WARNING);
    }

    public static void err(String msg) {
        str(msg, STLogPriority.SLP_ERROR);
    }

    public static void err(String msg, Exception e) {
        str(msg + " " + e.getLocalizedMessage(), STLogPriority.SLP_ERROR);
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        if(bytes == null) {
            str("bytesToHex: invalid byte array", STLogPriority.SLP_ERROR);
            return "";
        }

        // Each byte takes two hex digits and a space, so {0x0A, 0xFF} gives "0A FF " with the
        // trailing space kept.
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte into 0..255, so -1 becomes 255 and gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static String bytesToHexNoSpaces(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void LogMemoryUsage()
    {
        Runtime rt = Runtime.getRuntime();
        log("MedM Memory: total " + rt.totalMemory() + " free " + rt.freeMemory() + " max " + rt.maxMemory() + " native " + Debug.getNativeHeapSize() + "(" + Debug.getNativeHeapAllocatedSize() + "/" + Debug.getNativeHeapFreeSize() + ")", STLogPriority.SLP_VERBOSE.ordinal());
    }

}
