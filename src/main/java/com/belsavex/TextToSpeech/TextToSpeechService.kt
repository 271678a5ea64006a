/*
 * Speaks text by queuing one WorkManager job per message under a single unique work name, so the
 * messages run one after another. Each worker reuses a TextToSpeech engine held in the companion
 * object, creating it the first time. Creation sets the pitch and rate from secure settings and
 * may set English. The worker then adds its message to the engine's queue. clearQueue cancels
 * pending jobs and stops whatever the engine is saying.
 */
package com.belsavex.TextToSpeech

import android.content.Context
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.belsavex.logger.Logger
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TextToSpeechService {
	companion object {
		/**
		 * Shared by all workers: set by the first successful initialisation, cleared if
		 * initialisation fails, and stopped by clearQueue.
		 */
		var tts: TextToSpeech? = null
		/**
		 * Read only inside the init callback, so it only affects an engine created after it is
		 * set.
		 */
		var isEnglishOnly = false

		val KEY_MESSAGE = "MESSAGE"
		@JvmStatic
		fun sayText(context: Context, text: String) {
			Logger.str("TextToSpeech:: Sending message: $text")
			val request = OneTimeWorkRequestBuilder<SpeakWorker>()
				.setInputData(workDataOf(KEY_MESSAGE to text))
				.build()

			// APPEND_OR_REPLACE chains this request after any pending job with the same name, so
			// messages are spoken in order; if that chain was cancelled or failed, a new chain is
			// started instead.
			WorkManager.getInstance(context).enqueueUniqueWork("MedM TTS", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
		}

		@JvmStatic
		fun clearQueue(context: Context) {
			Logger.str("TextToSpeech::clearQueue()")
			WorkManager.getInstance(context).cancelUniqueWork("MedM TTS")
			// Cancelling work does not silence text the engine has already queued, so the engine
			// is stopped as well.
			tts?.stop()
		}
	}

	class SpeakWorker(val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

		override suspend fun doWork(): Result {
			Logger.str("TextToSpeech::doWork()")
			if (tts == null) {
				// A failed init leaves the engine null so the next worker retries, and returning
				// success lets messages appended after this one still run.
				if (!initTTS()) {
					tts = null
					return Result.success()
				}
			}
			inputData.getString(KEY_MESSAGE)?.let {
				speak(it)
			}
			return Result.success()
		}

		/**
		 * Turns the engine's asynchronous onInit callback into a suspending call that resumes with
		 * true only when the status is SUCCESS.
		 */
		private suspend fun initTTS(): Boolean = suspendCoroutine { cont ->
			if (tts != null)
				cont.resume(true)

			Logger.str("TextToSpeech::initTTS()")
			tts = TextToSpeech(appContext) {
				Logger.str("TextToSpeech::onInit($it)")
				if (it == TextToSpeech.SUCCESS) {
					var rate = 90
					var pitch = 70
					try {
						// Settings hold percentages, so a rate of 150 becomes 1.5f; if only the
						// pitch lookup throws, the rate from settings is kept and the pitch stays
						// 70 (0.7f).
						rate = Settings.Secure.getInt(appContext.contentResolver, "tts_default_rate")
						pitch = Settings.Secure.getInt(appContext.contentResolver, "tts_default_pitch")
					}
					catch (e: Settings.SettingNotFoundException) {}
					tts?.setPitch(pitch / 100.0f)
					tts?.setSpeechRate(rate / 100.0f)
					if (isEnglishOnly)
						tts?.setLanguage(Locale("en"))
				}
				cont.resume(it == TextToSpeech.SUCCESS)
			}
		}

		private fun speak(message: String) {
			Logger.str("TextToSpeech::speak($message)")
			// QUEUE_ADD appends after speech already in progress; speak returns once the text is
			// queued, so the worker finishes before the speech does.
			val speakCode = tts?.speak(message, TextToSpeech.QUEUE_ADD, null)
			Logger.str("TextToSpeech::speak add status $speakCode")
		}
	}
}
