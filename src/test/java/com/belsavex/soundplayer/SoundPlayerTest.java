package com.belsavex.soundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import host.Core;

/** Sounds the core plays from the app's assets or a URI report back to the player that started them. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest
{
    @Before
    public void setUp()
    {
        Core.reset();
        // the host has no audio decoder: every source Robolectric's player is given lasts 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void soundsCompleteIntoTheirOwnPlayer()
    {
        Context context = RuntimeEnvironment.getApplication();
        SoundPlayer first = SoundPlayer.create(context, 1);
        assertTrue(first.PlaySoundFromAssets("beep.wav"));
        assertFalse(first.PlaySoundFromAssets("missing.wav"));
        assertTrue(first.PlaySoundFromAssets("beep.wav"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("onSoundCompleted(1)", Core.last("onSoundCompleted"));

        SoundPlayer second = SoundPlayer.create(context, 2);
        assertTrue(second.PlaySoundByURI("file:///sdcard/Music/chime.ogg"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("onSoundCompleted(2)", Core.last("onSoundCompleted"));

        assertTrue(second.PlaySoundByURI("file:///sdcard/Music/chime.ogg"));
        second.StopPlaying();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, Core.calls("onSoundCompleted").size());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        second.SetVolume(0xffff);
        assertEquals(0xffff, second.GetVolume());
        second.SetVolume(0x7fff);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(0xffff * (max / 2) / max, second.GetVolume());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        second.Vibrate(200);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        second.Vibrate(0);
        assertTrue(shadowOf(vibrator).isCancelled());

        AudioPlayer player = new AudioPlayer();
        player.setFileName("/sdcard/Music/talk.ogg");
        assertEquals(100, player.getDuration());
        player.setPos(30);
        shadowOf(Looper.getMainLooper()).idle();
        player.release();
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, player.getPos());
    }
}
