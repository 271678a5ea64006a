/*
 * Connects to one NFC tag chosen by address and relays raw commands and their replies between a
 * native listener and that tag. connect makes this object the static instance and records the
 * target; a tag arriving through onNFCTagReceived or NFCEventReceiver whose address matches
 * triggers the native onConnected. write sends a command through a wrapper picked from the tag's
 * technologies, and the reply reaches the native onRead 10 ms later on an executor. disconnect
 * detaches the instance and, after the same delay, clears the tag state and calls the native
 * onDisconnected.
 */
package com.belsavex.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.belsavex.logger.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCTransport {
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
    public static final int SMALL_WAITING_TIME = 10;
    /**
     * Native listener handle; while it is zero no callback is made, so setListener must run before
     * events can be delivered.
     */
    private long m_nListenerPtr = 0L;
    private boolean m_bTransportActive = false;
    private Tag m_tag = null;
    private String m_strTargetAddress = null;
    private byte[] m_IDm;
    /**
     * Only one transport receives tags at a time: connect claims the field and disconnect releases
     * it.
     */
    private static NFCTransport instance;
    private ScheduledFuture m_notifyDataTimerTaskFuture = null;
    private ScheduledFuture m_disconnectTimeoutTaskFuture = null;

    private NFCTransport(Context context) {
    }

    /**
     * Reads instance into a local once, so a disconnect between the check and the call cannot make
     * it null here.
     */
    public static void onNFCTagReceived(Tag tag) {
        NFCTransport current = instance;
        if (current != null) {
            current.processNFCTag(tag);
        }

    }

    private void processNFCTag(Tag tag) {
        Logger.str("NFCTransport::processNFCTag()");
        this.m_tag = tag;
        String[] techList = this.m_tag.getTechList();
        int length = techList.length;

        for(int i = 0; i < length; ++i) {
            String tech = techList[i];
            Logger.str("Tech found: " + tech);
        }

        this.m_IDm = NFCManager.FormTagID(this.m_tag);
        String address = "NFC:" + Logger.bytesToHexNoSpaces(this.m_IDm);
        Logger.str("m_bTransportActive = " + this.m_bTransportActive);
        // compareTo returns zero only for equal strings, so only the exact "NFC:" plus hex address
        // given to connect counts as a match.
        if (this.m_bTransportActive && address.compareTo(this.m_strTargetAddress) == 0) {
            this.onConnected();
        }

    }

    public static NFCTransport create(Context context) {
        boolean nfcAvailable = NFCManager.isNFCAvailable(context);
        return nfcAvailable ? new NFCTransport(context) : null;
    }

    public void setListener(long listenerPtr) {
        this.m_nListenerPtr = listenerPtr;
    }

    public void connect(String targetAddress) {
        Logger.str("NFC connect");
        // Only records the target; onConnected waits until a matching tag arrives.
        this.m_bTransportActive = true;
        this.m_strTargetAddress = targetAddress;
        instance = this;
    }

    public void disconnect() {
        this.m_bTransportActive = false;
        instance = null;
        this.cancelTimerTask(this.m_disconnectTimeoutTaskFuture);
        // onDisconnected runs 10 ms later on the executor; because m_bTransportActive is already
        // false, onRead drops any reply delivered in between.
        this.m_disconnectTimeoutTaskFuture = executor.schedule(new Runnable() {
            public void run() {
                NFCTransport.this.onDisconnected();
            }
        }, SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
    }

    public void write(byte[] data) {
        // Ignored while disconnected or before any tag has been received.
        if (this.m_bTransportActive && this.m_tag != null) {
            this.SendCmd(data);
        }

    }

    /**
     * Expects m_tag to be set; write checks this before calling.
     */
    public void SendCmd(byte[] command) {
        String[] techList = this.m_tag.getTechList();
        // A single zero byte marks a failed exchange.
        byte[] answer = new byte[]{0};
        int length = techList.length;

        // Each tech string is tested against all three families, so when a tag lists several, the
        // last match in the list supplies the answer; if none matches, the one-byte failure marker
        // stays.
        for(int i = 0; i < length; ++i) {
            String tech = techList[i];
            if (tech.contains("NfcF")) {
                answer = (new NfcFTag(this.m_tag)).Transceive(command);
            }

            if (tech.contains("NfcA")) {
                answer = (new NfcATag(this.m_tag)).Transceive(command);
            }

            if (tech.contains("NfcV")) {
                answer = (new NfcVTag(this.m_tag)).Transceive(command);
            }
        }

        Logger.str("NFC answer = " + Logger.bytesToHex(answer));
        // Cancelling a pending notification means that when two commands are sent within 10 ms,
        // only the later answer may reach the listener.
        this.cancelTimerTask(this.m_notifyDataTimerTaskFuture);
        this.m_notifyDataTimerTaskFuture = executor.schedule(new NFCTransport.NotifyDataTimerTask(answer), SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
    }

    private void onConnected() {
        Logger.str("NFC onConnected: listener = " + this.m_nListenerPtr);
        if (this.m_nListenerPtr != 0L && this.m_bTransportActive) {
            onConnected(this.m_nListenerPtr);
        }

    }

    private void onDisconnected() {
        Logger.str("NFC onDisconnected: listener = " + this.m_nListenerPtr);
        this.cancelTimerTask(this.m_notifyDataTimerTaskFuture);
        this.cancelTimerTask(this.m_disconnectTimeoutTaskFuture);
        this.m_tag = null;
        this.m_strTargetAddress = null;
        this.m_IDm = null;
        if (this.m_nListenerPtr != 0L) {
            onDisconnected(this.m_nListenerPtr);
        }

    }

    /**
     * Synchronized; it clears a field only while the passed future is still the one stored there,
     * so a future that has replaced it stays intact.
     */
    private synchronized void cancelTimerTask(ScheduledFuture future) {
        if (future != null) {
            future.cancel(false);
            if (future == this.m_disconnectTimeoutTaskFuture) {
                this.m_disconnectTimeoutTaskFuture = null;
            } else if (future == this.m_notifyDataTimerTaskFuture) {
                this.m_notifyDataTimerTaskFuture = null;
            }

            executor.purge();
        }

    }

    private void onRead(byte[] data) {
        ByteBuffer buffer;
        // Any one-byte answer, whether the failure marker or a real one-byte reply, is passed on
        // as a single zero byte; for example {5} becomes {0}.
        if (data.length == 1) {
            Logger.str("error package");
            buffer = ByteBuffer.allocate(1);
            buffer.put((byte)0);
        } else {
            buffer = ByteBuffer.allocate(data.length);
            System.arraycopy(data, 0, buffer.array(), 0, data.length);
        }

        Logger.str("NFCTransport::OnRead() size = " + buffer.array().length + ", bytes = " + Logger.bytesToHex(buffer.array()));
        // Dropped after disconnect or when no listener is set.
        if (this.m_nListenerPtr != 0L && this.m_bTransportActive) {
            onRead(this.m_nListenerPtr, buffer.array(), buffer.array().length);
        }

    }

    public static native void onConnected(long listenerPtr);

    public static native void onRead(long listenerPtr, byte[] data, int size);

    public static native void onDisconnected(long listenerPtr);

    /**
     * Handles tags the same way processNFCTag does, but for tags delivered as a broadcast that
     * carries the NfcAdapter tag extra under the per-run action name.
     */
    public class NFCEventReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Logger.str("TransportBroadcast: " + intent.getAction());
            if (NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction())) {
                NFCTransport.this.m_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                String[] techList = NFCTransport.this.m_tag.getTechList();
                int length = techList.length;

                for(int i = 0; i < length; ++i) {
                    String tech = techList[i];
                    Logger.str("Tech found: " + tech);
                }

                NFCTransport.this.m_IDm = NFCManager.FormTagID(NFCTransport.this.m_tag);
                String address = "NFC:" + Logger.bytesToHexNoSpaces(NFCTransport.this.m_IDm);
                Logger.str("m_bTransportActive = " + NFCTransport.this.m_bTransportActive);
                if (NFCTransport.this.m_bTransportActive && address.compareTo(NFCTransport.this.m_strTargetAddress) == 0) {
                    NFCTransport.this.onConnected();
                }
            }

        }
    }

    /**
     * Carries one answer to onRead on the executor thread.
     */
    public class NotifyDataTimerTask implements Runnable {
        public byte[] data;

        protected NotifyDataTimerTask(byte[] data) {
            this.data = data;
        }

        public void run() {
            NFCTransport.this.onRead(this.data);
        }
    }
}
