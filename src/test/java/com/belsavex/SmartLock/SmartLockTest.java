package com.belsavex.SmartLock;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import androidx.credentials.PasswordCredential;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import host.Core;

/**
 * The core saves, reads and clears credentials and asks for Google sign-in. The phone's credential service
 * is a small password manager of the test's own, reached through androidx.credentials as on any phone since SDK 34.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLockTest.PasswordManager.class)
public class SmartLockTest
{
    /**
     * A password manager behind the framework's credential service: it keeps the passwords it is asked to save, and
     * its sheet answers a read with the saved login the user taps, or a Google ID request with a token for the
     * account the user taps, built from the request's nonce and client id; nothing tapped closes the sheet.
     */
    @Implements(CredentialManager.class)
    public static class PasswordManager
    {
        static final Map<String, Bundle> saved = new ConcurrentHashMap<>();
        static volatile String tapped;
        static volatile int clears;

        static String token(String nonce, String clientId, String account)
        {
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String claims = "{\"aud\":\"" + clientId + "\",\"nonce\":\"" + nonce + "\",\"sub\":\"" + account + "\"}";
            return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        }

        @Implementation
        protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
                                        Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback)
        {
            Bundle data = request.getCredentialData();
            saved.put(data.getString(PasswordCredential.BUNDLE_KEY_ID), data);
            executor.execute(() -> callback.onResult(new CreateCredentialResponse(new Bundle())));
        }

        @Implementation
        protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
                                            OutcomeReceiver<Void, ClearCredentialStateException> callback)
        {
            clears++;
            executor.execute(() -> callback.onResult(null));
        }

        @Implementation
        protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
                                     Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback)
        {
            for (CredentialOption option : request.getCredentialOptions())
            {
                Credential credential = null;
                if (option.getType().equals(Credential.TYPE_PASSWORD_CREDENTIAL) && tapped != null && saved.containsKey(tapped))
                {
                    credential = new Credential(option.getType(), saved.get(tapped));
                }
                else if (option.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) && tapped != null)
                {
                    GetSignInWithGoogleOption asked = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
                    String token = token(asked.getNonce(), asked.getServerClientId(), tapped);
                    credential = new Credential(option.getType(),
                        new GoogleIdTokenCredential.Builder().setId(tapped).setIdToken(token).build().getData());
                }
                if (credential != null)
                {
                    GetCredentialResponse response = new GetCredentialResponse(credential);
                    executor.execute(() -> callback.onResult(response));
                    return;
                }
            }
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "sheet closed")));
        }
    }

    @Before
    public void setUp()
    {
        Core.reset();
        PasswordManager.saved.clear();
        PasswordManager.tapped = null;
        PasswordManager.clears = 0;
    }

    @Test
    public void savesReadsAndSignsInThroughThePasswordManager() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        SmartLock smartLock = SmartLock.create(app);
        smartLock.setListener(5);
        smartLock.saveCredentials("ann", "secret");
        smartLock.saveCredentials("bob", "hunter2");
        Core.await("onSaveResult", 2);
        assertEquals(List.of("onSaveResult(5, true)", "onSaveResult(5, true)"), Core.calls("onSaveResult"));

        PasswordManager.tapped = "bob";
        smartLock.readCredentials();
        Core.await("onReadResult", 1);
        assertEquals("onReadResult(5, true, bob, hunter2)", Core.last("onReadResult"));

        PasswordManager.tapped = "ann@example.com";
        smartLock.startGoogleSignIn("nonce-42", "client.apps.example");
        Core.await("onGoogleTokenReadResult", 1);
        assertEquals("onGoogleTokenReadResult(5, ann@example.com, "
            + PasswordManager.token("nonce-42", "client.apps.example", "ann@example.com") + ")", Core.last("onGoogleTokenReadResult"));

        // the user closes the sheet: the sign-in error reaches the core
        PasswordManager.tapped = null;
        smartLock.startGoogleSignIn("nonce-43", "client.apps.example");
        Core.await("onError", 1);
        assertEquals("onError(sheet closed)", Core.last("onError"));

        // the core turns SmartLock off: the manager is asked to clear its sign-in state
        smartLock.disable();
        Core.await(() -> PasswordManager.clears > 0);
        assertEquals(1, PasswordManager.clears);
    }
}
