/*
 * Static NFC helpers: an availability check that needs both the NFC hardware feature and the
 * granted NFC permission, and an 8-byte tag ID used to build tag addresses.
 */
package com.belsavex.nfc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.Tag;

import java.util.UUID;

public class NFCManager {
    /**
     * A random UUID is appended when the class loads, so the action string is unique to each
     * process run.
     */
    public static final String INTENT_TAG_DISCOVERED = "com.swissmedmobel.nfc.action.tag_discovered" + UUID.randomUUID().toString();

    public static boolean isNFCAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
                && packageManager.checkPermission(Manifest.permission.NFC,
                context.getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    // Tag ID padded with zeros to 8 bytes; longer IDs give an all-zero result.
    public static byte[] FormTagID(Tag tag) {
        byte[] result = new byte[8];
        byte[] id = tag.getId();
        if (id.length <= 8) {
            System.arraycopy(id, 0, result, 0, id.length);
        }

        return result;
    }
}
