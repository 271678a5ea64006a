/*
 * Runs a timed NFC discovery session and reports the tags it sees to a native discovery object
 * through two native callbacks. start makes this object the static instance that onNFCTagReceived
 * forwards tags to, and schedules a 10-second timeout on a shared executor. A tag seen while the
 * session is active is reported at once; otherwise its address is saved. When the timeout fires,
 * saved addresses are reported, the map is cleared and stop ends the session, notifying the native
 * side.
 */
package com.belsavex.nfc;

import android.content.Context;
import android.nfc.Tag;

import com.belsavex.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCDiscovery {
    public static final int MILLISECONDS_TO_SEARCH = 10000;
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * The object that receives tags: start sets it and stop clears it, so tags arriving outside a
     * session are dropped.
     */
    private static NFCDiscovery instance = null;
    Context mContext = null;
    private long m_nNativeDiscovery = 0L;
    boolean m_bDiscoveryActive = false;
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
    /**
     * Keyed by the fixed name "NFC", so it holds at most one address, and a later tag replaces an
     * earlier one.
     */
    HashMap<String, String> m_FoundDeviceMap = null;

    public NFCDiscovery(Context context) {
        Logger.str("NFCDiscovery");
        this.mContext = context;
        this.m_FoundDeviceMap = new HashMap();
        this.m_FoundDeviceMap.clear();
    }

    /**
     * Reads instance into a local once, so a concurrent stop that clears the field between the
     * check and the call cannot make it null here.
     */
    public static void onNFCTagReceived(Tag tag) {
        NFCDiscovery current = instance;
        if (current != null) {
            current.processNFCTag(tag);
        }

    }

    private void processNFCTag(Tag tag) {
        Logger.str("NFCDiscovery::processNFCTag()");
        if (tag == null) {
            Logger.str("null tag");
        } else {
            byte[] tagId = NFCManager.FormTagID(tag);
            tag.getTechList();
            String address = "NFC:" + Logger.bytesToHexNoSpaces(tagId);
            Logger.str("NFC Device found: name = NFC; Address = " + address);
            if (this.m_bDiscoveryActive) {
                Logger.str("Notify device");
                onDeviceFound(this.m_nNativeDiscovery, "NFC", address);
            } else {
                Logger.str("Save device");
                this.m_FoundDeviceMap.put("NFC", address);
            }

        }
    }

    /**
     * Returns null when the device lacks NFC or the app lacks the NFC permission, so callers must
     * check before calling start.
     */
    public static NFCDiscovery create(Context context) {
        boolean nfcAvailable = NFCManager.isNFCAvailable(context);
        Logger.str("NFCDiscovery::create: NFC available? " + (nfcAvailable ? "YES" : "NO"));
        return nfcAvailable ? new NFCDiscovery(context) : null;
    }

    public boolean start(long nativeDiscovery) {
        Logger.str("NFC discovery start");
        instance = this;
        this.m_nNativeDiscovery = nativeDiscovery;
        this.m_bDiscoveryActive = true;
        // Cancelling first means a repeated start replaces the pending timeout rather than adding
        // a second one.
        this.cancelTimeoutTask();
        // When the search time is over, report the devices saved so far and finish discovery.
        this.m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
            public void run() {
                Iterator iterator = NFCDiscovery.this.m_FoundDeviceMap.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    Logger.str("Device found: " + entry.getKey());
                    NFCDiscovery.onDeviceFound(NFCDiscovery.this.m_nNativeDiscovery, (String)entry.getKey(), (String)entry.getValue());
                }

                NFCDiscovery.this.m_FoundDeviceMap.clear();
                NFCDiscovery.this.stop();
            }
        }, MILLISECONDS_TO_SEARCH, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Synchronized and guarded by the active flag, so onDiscoveryFinished fires once per session
     * even when both the timeout and an outside caller call stop.
     */
    public synchronized void stop() {
        Logger.str("NFC discovery finish");
        if (this.m_bDiscoveryActive) {
            this.m_bDiscoveryActive = false;
            instance = null;
            this.cancelTimeoutTask();
            onDiscoveryFinished(this.m_nNativeDiscovery);
        }

    }

    private synchronized void cancelTimeoutTask() {
        if (this.m_discoveryTimeoutTaskFuture != null) {
            // cancel(false) does not interrupt a task that is already running, which matters when
            // stop is reached from inside the timeout task itself; purge then removes the
            // cancelled task from the queue.
            this.m_discoveryTimeoutTaskFuture.cancel(false);
            this.m_discoveryTimeoutTaskFuture = null;
            executor.purge();
        }

    }

    public static native void onDeviceFound(long nativeDiscovery, String name, String address);

    public static native void onDiscoveryFinished(long nativeDiscovery);
}
