/*
 * Sends one raw NfcA command over a fresh connection and returns the tag's reply, or the one-byte
 * array {0} after a single failed attempt.
 */
package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.belsavex.logger.Logger;

import java.io.IOException;

public class NfcATag implements INFCTag {
    Tag m_tag;
    NfcATag(Tag tag) {
        this.m_tag = tag;
    }
    public byte[] Transceive(byte[] data) {
        NfcA nfca = NfcA.get(m_tag);
        try {
            // Closing first drops the connection an earlier call left open, so connect() can start
            // again.
            nfca.close();
            nfca.connect();
            if (nfca.isConnected()) {
                Logger.str("transceive");
                return nfca.transceive(data);
            }
            else {
                Logger.str("connect fail");
            }
        } catch (IOException e) {
            Logger.str("Error");
            Logger.str("Reason = " + e.getMessage());
        }
        return new byte[] { 0 };
    }
}
