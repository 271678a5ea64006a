/*
 * Connects the Identity sign-in and credential-saving APIs to native code. readCredentials and
 * saveCredentials each open a system UI through startIntentSenderForResult. The hosting activity
 * must forward its result to the static onActivityResult, which decodes it and reports through the
 * native onReadResult or onSaveResult callbacks. Those callbacks carry the listener pointer from
 * setListener, which is held statically so the static result handler can reach it. Failure paths
 * report a failure callback instead of throwing.
 */
package com.dalnozo.SmartLock;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalnozo.logger.Logger;

public class SmartLock {
    /**
     * These request codes let onActivityResult tell a credential-read result from a save result.
     * They must not collide with other request codes the hosting activity uses.
     */
    private static final int RC_CREDENTIALS_READ = 22344;
    private static final int RC_CREDENTIALS_SAVE = 38723;

    private Activity mActivity;
    /**
     * Static, so every instance shares one pointer. Calling setListener on any instance replaces
     * the target for all later callbacks, including those for requests already in flight.
     */
    private static long mListenerPtr;

    private SmartLock(Activity activity) {
        this.mActivity = activity;
    }

    public static SmartLock create(Activity activity) {
        return new SmartLock(activity);
    }

    public void setListener(long listenerPtr) {
        mListenerPtr = listenerPtr;
    }

    /**
     * Must be called from the hosting activity's own result handler. Request codes other than the
     * two above fall through the switch and are ignored.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.str("SmartLock::onActivityResult()");
        switch (requestCode) {
            case RC_CREDENTIALS_READ:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        SignInCredential credential = Identity.getSignInClient(activity).getSignInCredentialFromIntent(data);
                        final String id = credential.getId();
                        final String password = credential.getPassword();
                        // A credential with no password is reported as a failed read, so native
                        // code never receives success true with a null password.
                        if (password != null) {
                            onReadResult(mListenerPtr, true, id, password);
                        } else {
                            onReadResult(mListenerPtr, false, null, null);
                        }
                    } catch (ApiException exception) {
                        exception.printStackTrace();
                        onReadResult(mListenerPtr, false, null, null);
                    }
                } else {
                    onReadResult(mListenerPtr, false, null, null);
                }
                break;
            case RC_CREDENTIALS_SAVE:
                // Any result code other than RESULT_OK, including the user dismissing the save
                // prompt, counts as a failed save.
                onSaveResult(mListenerPtr, resultCode == Activity.RESULT_OK);
                break;
        }
    }

    static native void onReadResult(long listenerPtr, final boolean success, final String username, final String password);

    static native void onSaveResult(long listenerPtr, final boolean success);

    /**
     * Asks the saving client for a save prompt. On success its pending intent is launched and the
     * outcome arrives later through onActivityResult. A task failure or a launch error is reported
     * at once as a failed save.
     */
    void saveCredentials(String username, String password) {
        SignInPassword signInPassword = new SignInPassword(username, password);
        SavePasswordRequest request = SavePasswordRequest.builder().setSignInPassword(signInPassword).build();
        Identity.getCredentialSavingClient(mActivity)
                .savePassword(request)
                .addOnSuccessListener(result -> {
                    try {
                        mActivity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                RC_CREDENTIALS_SAVE, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        onSaveResult(mListenerPtr, false);
                    }
                })
                .addOnFailureListener(e -> onSaveResult(mListenerPtr, false));
    }

    /**
     * Only password credentials are requested, and auto-select is enabled so the API may return a
     * single matching credential without the user choosing.
     */
    void readCredentials() {
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setAutoSelectEnabled(true)
                .build();
        Identity.getSignInClient(mActivity)
                .beginSignIn(signInRequest)
                .addOnSuccessListener(mActivity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            mActivity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                    RC_CREDENTIALS_READ, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Logger.str("[E] SmartLock: Couldn't start One Tap UI: " + e.getLocalizedMessage());
                            onReadResult(mListenerPtr, false, null, null);
                        }
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.str("SmartLock: Couldn't start One Tap UI: " + e.getLocalizedMessage());
                        onReadResult(mListenerPtr, false, null, null);
                    }
                });
    }

    void disable() {
        // The returned task is not observed, so native code is never told whether sign-out
        // succeeded.
        Identity.getSignInClient(mActivity).signOut();
    }
}
