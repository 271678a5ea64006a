/*
 * Wraps the Android Credential Manager so native code can save and read passwords and get Google
 * ID tokens, with each outcome reported through JNI callbacks. Each public request builds a
 * request object and launches it as a coroutine, so the call returns at once and results arrive
 * later on a background thread. The native listener handle lives in the companion object, so every
 * instance shares it, and it should be set before any request whose result must reach native code.
 * Password reads and Google sign-in both go through doRequest and then handleSignIn, which
 * branches on the credential's runtime type.
 */
package com.belsavex.SmartLock

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.belsavex.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmartLock {

    /**
     * Every launch below runs on Dispatchers.Default, so native callbacks fire on a background
     * thread, not the caller's.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    private val credentialManager: CredentialManager
    val context: Context

    constructor(context: Context) {
        credentialManager = CredentialManager.create(context)
        this.context = context
    }

    /**
     * Writes the shared companion field, so a later call from any instance replaces the handle for
     * all of them.
     */
    fun setListener(listener: Long) {
        mListenerNative = listener
    }

    fun saveCredentials(login: String, password: String) {
        val request = CreatePasswordRequest(login, password)
        coroutineScope.launch {
            try {
                credentialManager.createCredential(context, request)
                // Both outcomes report through onSaveResult, but only CreateCredentialException is
                // caught; any other exception skips the callback.
                onSaveResult(mListenerNative, true)
            } catch (e: CreateCredentialException) {
                Logger.err("SmartLock::saveCredentials", e)
                onSaveResult(mListenerNative, false)
            }
        }
    }

    fun startGoogleSignIn(nonce: String,
                          googleClientId: String) {
        Logger.str("startGoogleSignIn")
        val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(serverClientId = googleClientId)
            .setNonce(nonce)
            .build()

        val credentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(signInWithGoogleOption)
            .build()

        // Passing true makes a failed sign-in reach native code through onError.
        doRequest(credentialRequest, true)
    }

    fun readCredentials() {
        val getPasswordOption = GetPasswordOption()
        val request = GetCredentialRequest(listOf(getPasswordOption))
        // Uses the default notifyError of false, so a failed password read is only logged and
        // native code gets no callback.
        doRequest(request)
    }

    /**
     * Success and failure are both handled inside the coroutine, so callers learn the outcome only
     * through the native callbacks.
     */
    private fun doRequest(request: GetCredentialRequest, notifyError : Boolean = false) {
        coroutineScope.launch {
            try {
                val result = credentialManager.getCredential(context, request)
                handleSignIn(result)
            } catch (e: GetCredentialException) {
                Logger.err("SmartLock::doRequest", e)
                if(notifyError) {
                    onError(e.message)
                }
            }
        }
    }

    // Clears the stored credential state
    fun disable() {
        coroutineScope.launch {
            val clearRequest = ClearCredentialStateRequest()
            try {
                // A failure here is only logged, and nothing is reported to native code.
                credentialManager.clearCredentialState(clearRequest)
            } catch (e: ClearCredentialException) {
                Logger.err("SmartLock::disable", e)
            }
        }
    }

    private fun handleSignIn(result: GetCredentialResponse) {
        val credential = result.credential
        when (credential) {
            // Password credential
            is PasswordCredential -> {
                val username = credential.id
                val password = credential.password
                // The flag is false only for an empty password, and the username and password are
                // still passed on in that case.
                val correct = password.isNotEmpty()
                onReadResult(mListenerNative, correct, username, password)
            }
            // GoogleId token credential
            is CustomCredential -> {
                // Custom credentials of any other type are logged and dropped with no callback.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        // The token credential's id is passed as the login argument, beside the
                        // raw ID token string.
                        onGoogleTokenReadResult(mListenerNative, googleIdTokenCredential.id, googleIdTokenCredential.idToken)
                    } catch (e: GoogleIdTokenParsingException) {
                        Logger.err("Received an invalid google id token response", e)
                        onError(e.message)
                    }
                } else {
                    Logger.err("Unexpected type of credential")
                }
            }
            else -> { // Catch any unrecognized credential type here.
                Logger.err("Unexpected type of credential")
            }
        }
    }

    companion object {
        /**
         * Stays 0 until setListener is called, so earlier callbacks receive 0 as their listener.
         */
        private var mListenerNative: Long = 0

        @JvmStatic
        fun create(context: Context) : SmartLock {
            return SmartLock(context)
        }

        @JvmStatic
        external fun onSaveResult(listener: Long, result: Boolean)

        @JvmStatic
        external fun onReadResult(listener: Long,
                                  result: Boolean,
                                  login: String,
                                  password: String)

        @JvmStatic
        external fun onGoogleTokenReadResult(listener: Long,
                                             login: String,
                                             googleToken: String)

        @JvmStatic
        external fun onTooManyRequests()

        @JvmStatic
        external fun onError(error: String?)
    }
}
