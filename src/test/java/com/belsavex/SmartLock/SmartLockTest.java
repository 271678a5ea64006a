package com.belsavex.SmartLock;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import host.Core;

/**
 * J32: the core saves, reads and clears credentials and asks for Google sign-in. No credential provider is on
 * the device: no framework credential service, and Play services are missing, so the library answers as it does
 * with nothing behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLockTest
{
    @Before
    public void setUp()
    {
        Core.reset();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    @Test
    public void j32WithNoProviderSignInReportsTheError() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        SmartLock smartLock = SmartLock.create(app);
        smartLock.setListener(5);
        smartLock.saveCredentials("ann", "secret");
        smartLock.readCredentials();
        smartLock.disable();
        smartLock.startGoogleSignIn("nonce", "client.apps.example");
        // each request ends on a worker thread: save, read and clear are logged, the sign-in error reaches the core
        for (int i = 0; i < 300 && (Core.last("onError") == null || Core.calls("log").stream().filter(line -> line.contains("SmartLock::")).count() < 4); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Core.last("onError").contains("no provider dependencies found"));
        assertTrue(String.join("\n", Core.calls("log")).contains("SmartLock::disable clearCredentialStateAsync no provider"));
        assertNull(Core.last("onSaveResult"));
        assertNull(Core.last("onReadResult"));
    }
}
