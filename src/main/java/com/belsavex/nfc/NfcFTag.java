/*
 * Sends one raw NfcF command to a tag and returns its reply, closing and reconnecting before each
 * of up to TRANSCEIVE_ATTEMPTS_LIMIT tries; once every try fails, the one-byte array {0} is
 * returned.
 */
package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.belsavex.logger.Logger;

import java.io.IOException;

public class NfcFTag implements INFCTag {
    private static int TRANSCEIVE_ATTEMPTS_LIMIT = 5;
    Tag m_tag;
    NfcFTag(Tag tag) {
        this.m_tag = tag;
    }
    public byte[] Transceive(byte[] data) {
        boolean bDone = false;
        NfcF nfcf = NfcF.get(m_tag);
        int nAttempts = 0;
        while (!bDone) {
            try {
                nfcf.close();
                nfcf.connect();
                if (nfcf.isConnected()) {
                    Logger.str("transceive");
                    return nfcf.transceive(data);
                } else {
                    Logger.str("transceive fail");
                }
            } catch (IOException e) {
                Logger.str("Error");
                Logger.str("Reason = " + e.getMessage());
            }

            // A false isConnected() and an IOException from connect or transceive each use up one
            // try; with the limit of 5, the fifth failure ends the loop.
            nAttempts++;
            if (nAttempts >= TRANSCEIVE_ATTEMPTS_LIMIT) {
                Logger.str("connect fail");
                bDone = true;
            }
        }
        return new byte[] { 0 };
    }
}
