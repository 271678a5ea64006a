package com.belsavex.TextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J28: clearQueue cancels the queued speech; after a failed engine start the worker starts a new engine and speaks. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechServiceTest
{
    @Test
    public void queueClearsAndSpeechWorksAfterAFailedEngineStart() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        TextToSpeechService.sayText(context, "first");
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TextToSpeechService.sayText(context, "queued");
        TextToSpeechService.clearQueue(context);
        assertTrue(await(() -> WorkManager.getInstance(context).getWorkInfosByTag(TextToSpeechService.SpeakWorker.class.getName()).get()
                .stream().filter(info -> info.getState() == WorkInfo.State.CANCELLED).count() == 2));

        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        await(() -> TextToSpeechService.Companion.getTts() == null);
        TextToSpeechService.sayText(context, "hello");
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != failed);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(failed, engine);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(await(() -> "hello".equals(shadowOf(engine).getLastSpokenText())));
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());
    }

    /** The worker runs on WorkManager's threads: waits up to 10 s for the condition. */
    private static boolean await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200 && !condition.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.call();
    }
}
