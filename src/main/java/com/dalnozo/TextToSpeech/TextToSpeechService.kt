/*
 * Speaks text in the background: sayText queues a one-time WorkManager job under one unique work
 * name, and each SpeakWorker run creates the shared TextToSpeech engine if needed before passing
 * it the message. The engine lives in the companion's tts field, so later jobs reuse it.
 * isEnglishOnly is read only while the engine is being created, so it must be set before the first
 * message.
 */
package com.dalnozo.TextToSpeech

import android.content.Context
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.dalnozo.logger.Logger
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic

class TextToSpeechService {
    companion object {
        val KEY_MESSAGE = "MESSAGE"
        /**
         * Set by the first worker that finds it null, and reset to null when setup fails so that
         * the next job tries again.
         */
        var tts : TextToSpeech? = null

        @JvmStatic
        fun sayText(context: Context, text : String) {
            Logger.str("TextToSpeech:: Sending message: $text")

            val workRequest = OneTimeWorkRequestBuilder<SpeakWorker>()
                    .setInputData(workDataOf(KEY_MESSAGE to text))
                    .build()
            // APPEND_OR_REPLACE chains this job after any pending job of the same name, so
            // messages are spoken in the order they were sent.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "MedM TTS", ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest)
        }

        @JvmStatic
        fun clearQueue(context: Context) {
            Logger.str("TextToSpeech::clearQueue()")
            WorkManager.getInstance(context).cancelUniqueWork("MedM TTS")
            // Stopping the engine also drops utterances it already holds from earlier QUEUE_ADD
            // calls.
            tts?.stop()
        }

        var isEnglishOnly = false;
    }

    class SpeakWorker(private val appContext: Context, workerParams: WorkerParameters): CoroutineWorker(appContext, workerParams) {
        override suspend fun doWork(): Result {
            Logger.str("TextToSpeech::doWork()")

            if(tts == null) {
                if(!initTTS()) {
                    tts = null
                    // Reports success even when the engine cannot start, so the message is dropped
                    // and not retried.
                    return Result.success()
                }
            }

            inputData.getString(KEY_MESSAGE)?.let {
                speak(it)
            }

            return Result.success()
        }

        private suspend fun initTTS() = suspendCoroutine<Boolean> { cont ->
            if(tts != null) {
                cont.resume(true)
            }

            Logger.str("TextToSpeech::initTTS()")

            tts = TextToSpeech(appContext, TextToSpeech.OnInitListener { status ->
                Logger.str("TextToSpeech::onInit(${status})")

                if(status == TextToSpeech.SUCCESS) {
                    // Fallbacks for missing settings. The settings treat 100 as normal, so 90
                    // gives a rate of 0.9. If the rate is found but the pitch is not, the rate
                    // that was read is kept and the pitch stays 70.
                    var defaultRate = 90
                    var defaultPitch = 70

                    try {
                        defaultRate = Settings.Secure.getInt(appContext.contentResolver, Settings.Secure.TTS_DEFAULT_RATE)
                        defaultPitch = Settings.Secure.getInt(appContext.contentResolver, Settings.Secure.TTS_DEFAULT_PITCH)
                    }
                    catch(e: Settings.SettingNotFoundException) { }

                    tts?.setPitch(defaultPitch.toFloat()/100)
                    tts?.setSpeechRate(defaultRate.toFloat()/100)

                    if(isEnglishOnly) {
                        tts?.language = Locale("en")
                    }
                }

                cont.resume(if (status == TextToSpeech.SUCCESS) true else false);
            })
        }

        private suspend fun speak(text : String) = suspendCoroutine<Boolean> { cont ->
            Logger.str("TextToSpeech::speak()")

            // QUEUE_ADD plays this after any speech already queued. The coroutine resumes at once,
            // so the worker ends while speech may still be playing.
            var status = tts?.speak(text, TextToSpeech.QUEUE_ADD, null)
            Logger.str("TextToSpeech::speak add status $status")

            cont.resume(true);
        }
    }
}
