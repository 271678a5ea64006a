/*
 * Shows a biometric prompt on a FragmentActivity and reports each outcome to native code through
 * onResult. start first waits until the app's process is in the foreground, rescheduling itself on
 * a timer. It then builds the prompt with a callback and calls authenticate on the UI thread. The
 * prompt and the timer live in companion fields shared by every call, so stop can cancel whichever
 * one is active. A prompt that ends with ERROR_CANCELED restarts itself instead of reporting.
 */
package com.belsavex.FingerprintManager

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.KeyguardManager
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
import androidx.biometric.BiometricManager.BIOMETRIC_STATUS_UNKNOWN
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.AuthenticationCallback
import androidx.biometric.BiometricPrompt.AuthenticationResult
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity
import com.belsavex.logger.Logger
import java.security.KeyStore
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.concurrent.schedule

public class FingerprintManager {
    companion object {

        /**
         * Callbacks of every prompt run on this one background thread, so onResult is called off
         * the UI thread, one call at a time.
         */
        private val executor:ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Holds only the most recent prompt; start overwrites it and stop cancels and clears it.
         */
        private var biometricPrompt:BiometricPrompt? = null
        private const val KEYSTORE_NAME:String = "AndroidKeyStore"
        private const val KEYSTORE_ALIAS:String = "AndroidKeyStoreAlias"
        /**
         * Pending retry timer for start; at most one exists because start cancels the old one
         * before creating another.
         */
        private var timer:Timer? = null

        /**
         * Returns true only when canAuthenticate reports success for strong or weak biometrics;
         * every other status is logged and yields false.
         */
        @JvmStatic
        fun isAvailable(context: Context):Boolean {
            val biometricManager = BiometricManager.from(context)
            when (biometricManager.canAuthenticate(
            BIOMETRIC_STRONG or BIOMETRIC_WEAK
            )) {
                BIOMETRIC_STATUS_UNKNOWN -> Logger.str("Biometric status unknown???")
                BIOMETRIC_ERROR_UNSUPPORTED -> Logger.str("Biometric unsupported")
                BIOMETRIC_SUCCESS -> return true
                BIOMETRIC_ERROR_HW_UNAVAILABLE -> Logger.str("Biometric hardware unavailable")
                BIOMETRIC_ERROR_NONE_ENROLLED -> Logger.str("No biometric enrolled")
                BIOMETRIC_ERROR_NO_HARDWARE -> Logger.str("No biometric hardware")
                BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> Logger.str("No biometric enrolled")
            }
            return false
        }

        /**
         * Implemented natively; receives true with null on success, false with null for an
         * unrecognised attempt, and false with the error text for any error other than
         * ERROR_CANCELED.
         */
        @JvmStatic
        private external fun onResult(bResult:Boolean, strErr:String?)

        @JvmStatic
        fun start(activity: FragmentActivity, title:String, description:String, cancelText:String) {
            Logger.str("FingerprintManager::start()")
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val processes = am?.runningAppProcesses
            if (processes != null) {
                // Importance values grow as a process becomes less important, so any value above
                // IMPORTANCE_FOREGROUND, such as IMPORTANCE_VISIBLE, means the app is not in front
                // yet.
                val state = processes[0].importance
                if (state > RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Logger.str("FingerprintManager state is not resumed($state), return")
                    // retry shortly until the app is in the foreground, on one timer at a time
                    timer?.cancel()
                    timer = Timer()
                    // Retries after 10 ms with the same arguments; this repeats until the process
                    // reaches the foreground or stop cancels the timer.
                    timer?.schedule(10) {
                        start(activity, title, description, cancelText)
                    }
                    return
                }
            }
            biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    Logger.str("FingerprintManager Authentication error: $errorCode")
                    // A cancelled prompt is rebuilt and shown again on the UI thread without
                    // calling onResult, so the caller sees no result for it.
                    if (errorCode == BiometricPrompt.ERROR_CANCELED) {
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                start(activity, title, description, cancelText)
                            }
                        })
                    }
                    else {
                        // Other errors, including a press of the negative button, show the error
                        // text briefly and report failure with that text.
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(
                                activity,
                                errString,
                                Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                        FingerprintManager.onResult(false, "$errString")
                    }
                }

                override fun onAuthenticationSucceeded(
                result: AuthenticationResult
                ) {
                    FingerprintManager.onResult(true, null)
                }

                // Called for a biometric that was not recognised; the prompt stays open, so this
                // may fire several times before a success or an error.
                override fun onAuthenticationFailed() {
                    FingerprintManager.onResult(false, null)
                }
            })
            // Allowing strong or weak biometrics matches the check in isAvailable; the negative
            // button text is required because device credentials are not among the allowed
            // authenticators.
            val promptInfo = PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setNegativeButtonText(cancelText)
                .setAllowedAuthenticators(BIOMETRIC_STRONG or BIOMETRIC_WEAK)
                .build()
            // BiometricPrompt.authenticate must be called on the main thread, while start itself
            // runs on the Timer thread during a retry.
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    Logger.str("FingerprintManager::start() authenticate called")
                    biometricPrompt?.authenticate(promptInfo)
                }
            })
        }

        @JvmStatic
        fun stop() {
            if (biometricPrompt != null) {
                biometricPrompt?.cancelAuthentication()
                biometricPrompt = null
            }
            // Cancelling and purging the timer keeps a pending retry from calling start again
            // after stop.
            if (timer != null) {
                timer?.cancel()
                timer?.purge()
                timer = null
            }
        }

        /**
         * Generates an AES key under the fixed alias in the Android keystore, replacing any key
         * already stored there and requiring user authentication for use. It then returns an
         * AES/CBC/PKCS7 cipher set up for encryption with that key; any exception is printed and
         * yields null.
         */
        private fun initCipher(context:Context):Cipher? {
                    try {
                        val keyStore = KeyStore.getInstance(KEYSTORE_NAME)
                        keyStore.load(null)
                        val keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        KEYSTORE_NAME
                        )
                        keyGenerator.init(KeyGenParameterSpec.Builder(
                        KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT or
                                KeyProperties.PURPOSE_DECRYPT
                        ).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build()
                        )
                        keyGenerator.generateKey()
                        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        keyguardManager.isKeyguardSecure
                        //init cipher
                        val cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/" +
                        KeyProperties.BLOCK_MODE_CBC + "/" +
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
                        )
                        val key = keyStore.getKey(KEYSTORE_ALIAS, null) as SecretKey
                        cipher.init(Cipher.ENCRYPT_MODE, key)
                        return cipher
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return null
        }
    }
}
