package com.belsavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import com.belsavex.medmtm.diary.HealthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import host.Core;

/** A tag reaches NFC discovery and transport from HealthActivity.onNewIntent; host.ShadowNfcTag plays the tag. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest
{
    /** An NfcA tag that is also NdefFormatable (not NfcV) answers through NfcA. */
    @Test
    public void tagIsDiscoveredAndAnswersCommand() throws Exception
    {
        Core.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<HealthActivity> activity = Robolectric.buildActivity(HealthActivity.class).setup();
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                from(byte[].class, new byte[] {1, 2, 3, 4, 5, 6, 7}), from(int[].class, new int[] {1, 7}),
                from(Bundle[].class, new Bundle[] {nfcA, new Bundle()}), from(long.class, 1L));
        Intent tagDiscovered = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);

        NFCDiscovery discovery = NFCDiscovery.create(app);
        discovery.start(5);
        activity.newIntent(tagDiscovered);
        discovery.stop();
        assertEquals("onDeviceFound(5, NFC, NFC:0102030405060700)", Core.last("onDeviceFound"));
        assertEquals("onDiscoveryFinished(5)", Core.last("onDiscoveryFinished"));

        NFCTransport transport = NFCTransport.create(app);
        transport.setListener(9);
        transport.connect("NFC:0102030405060700");
        activity.newIntent(tagDiscovered);
        assertEquals("onConnected(9)", Core.last("onConnected"));
        transport.write(new byte[] {0x30, 0x04});
        Core.await("onRead", 1);
        assertEquals("onRead(9, 013004, 3)", Core.last("onRead"));
        transport.disconnect();
        Core.await("onDisconnected", 1);
        assertEquals("onDisconnected(9)", Core.last("onDisconnected"));
    }
}
