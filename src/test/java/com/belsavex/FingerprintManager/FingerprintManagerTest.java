package com.belsavex.FingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.belsavex.medmtm.diary.HealthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import host.Core;

/** The core asks for a fingerprint; Android's biometric prompt answers; the result reaches the core. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerTest
{
    @Before
    public void setUp()
    {
        Core.reset();
    }

    @Test
    public void promptResultsReachTheCore() throws Exception
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        assertTrue(FingerprintManager.isAvailable(activity));

        FingerprintManager.start(activity, "Sign in", "Touch the sensor", "Cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertEquals("onResult(false, null)", awaitResult(1));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("onResult(true, null)", awaitResult(2));

        FingerprintManager.start(activity, "Sign in", "Touch the sensor", "Cancel");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("onResult(false, Too many attempts)", awaitResult(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast());
        FingerprintManager.stop();

        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        assertFalse(FingerprintManager.isAvailable(activity));
    }

    /** The prompt answers on FingerprintManager's own executor. */
    private static String awaitResult(int count) throws InterruptedException
    {
        Core.await("onResult", count);
        return Core.last("onResult");
    }
}
