package com.belsavex.TextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import host.Core;

/** clearQueue cancels the queued speech and stops the engine's; after a failed engine start the worker starts a new engine and speaks. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechServiceTest
{
    @Test
    public void queueClearsAndSpeechWorksAfterAFailedEngineStart() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        TextToSpeechService.sayText(context, "first");
        Core.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TextToSpeechService.sayText(context, "queued");
        TextToSpeechService.clearQueue(context);
        assertTrue(Core.await(() -> WorkManager.getInstance(context).getWorkInfosByTag(TextToSpeechService.SpeakWorker.class.getName()).get()
                .stream().filter(info -> info.getState() == WorkInfo.State.CANCELLED).count() == 2));

        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        Core.await(() -> TextToSpeechService.Companion.getTts() == null);
        TextToSpeechService.sayText(context, "hello");
        Core.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != failed);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(failed, engine);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(Core.await(() -> "hello".equals(shadowOf(engine).getLastSpokenText())));
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());
        // speech the engine has queued stops with the queue
        TextToSpeechService.clearQueue(context);
        assertTrue(shadowOf(engine).isStopped());
    }
}
