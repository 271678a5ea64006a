/*
 * Plays notification-stream sounds from app assets or a URI through one MediaPlayer held in a
 * static field, so all instances share it, and reports the end of each sound to native code
 * through onSoundCompleted. Each play method first calls CreatePlayer, which creates the player if
 * needed and points its listeners at the calling instance's native pointer. It then resets, loads,
 * prepares synchronously and starts. Volume is exchanged with the native side on a 0..0xffff scale
 * mapped to the notification stream's steps. Vibrate runs or cancels the device vibrator.
 */
package com.belsavex.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.belsavex.logger.Logger;

import java.io.FileDescriptor;

public class SoundPlayer {
    private Context m_context;
    private static MediaPlayer m_mp;
    /**
     * Opaque native handle, passed back unchanged to onSoundCompleted.
     */
    private long m_nNativePlayerPtr;

    private native static void onSoundCompleted(long nNativePlayerPtr);

    public static SoundPlayer create(Context context, long nNativePlayerPtr) {
        return new SoundPlayer(context, nNativePlayerPtr);
    }

    public SoundPlayer(Context context, long nNativePlayerPtr) {
        m_context = context;
        m_nNativePlayerPtr = nNativePlayerPtr;
    }

    boolean CreatePlayer() {
        try {
            if (m_mp == null) {
                m_mp = new MediaPlayer();
            }
        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::CreatePlayer() error creating a player");
            return false;
        }

        // Set on every call, not only when the player is created, so completion is reported with
        // this instance's native pointer.
        m_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onSoundCompleted(m_nNativePlayerPtr);
            }
        });
        m_mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onSoundCompleted(m_nNativePlayerPtr);
                Logger.str("[E]SoundPlayer::CreatePlayer() error state");
                return true;
            }
        });
        return true;
    }

    boolean PlaySoundFromAssets(String strUrl) {
        if (strUrl == null || strUrl.equals("")) {
            return false;
        }

        if (!CreatePlayer()) {
            return false;
        }

        // The start offset and length pick the asset's bytes out of the larger package file.
        // try-with-resources closes the descriptor after prepare().
        try (AssetFileDescriptor afd = m_context.getResources().getAssets().openFd(strUrl)) {
            FileDescriptor fd = afd.getFileDescriptor();
            long start = afd.getStartOffset();
            long length = afd.getLength();
            // reset() returns the player to idle from any state, including playing or errored, so
            // setDataSource is allowed.
            m_mp.reset();
            m_mp.setDataSource(fd, start, length);
            m_mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            m_mp.prepare();
            m_mp.setLooping(false);
            m_mp.start();
            return true;
        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::PlaySoundFromAssets() exception " + e.getMessage());
        }

        return false;
    }

    boolean PlaySoundByURI(String strUri) {
        if (strUri == null || strUri.equals("")) {
            return false;
        }

        if (!CreatePlayer()) {
            return false;
        }

        try {
            Uri uri = Uri.parse(strUri);
            m_mp.reset();
            m_mp.setDataSource(m_context.getApplicationContext(), uri);
            m_mp.prepare();
            m_mp.setLooping(false);
            m_mp.start();
            return true;
        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::PlaySoundByURI() exception " + e.getMessage());
        }
        return false;
    }

    void StopPlaying() {
        if (!CreatePlayer()) {
            return;
        }
        if (m_mp.isPlaying()) {
            m_mp.stop();
        }
    }

    void SetVolume(int nVolume) {
        AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // the core's range 0..0xffff to the nearest step of the stream
            int nMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            // With a max of 7 and nVolume 0x8000, (32768*7+32767)/65535 = 4. With 0xffff the
            // result is 7. Flag 0 sets the volume without showing any UI.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (int) ((nVolume * (long) nMaxVolume + 0x7fff) / 0xffff), 0);
        }
    }

    int GetVolume() {
        int nVolume, nMaxVolume;
        AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            nVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            nMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            Logger.str("GetVolume() nVolume: " + nVolume + " nMaxVolume: " + nMaxVolume);
            // Guards the division. With volume 3 of max 7 the result is 0xffff*3/7 = 28086,
            // truncated, and SetVolume(28086) maps back to step 3.
            if (nMaxVolume > 0) {
                // scale the stream volume to the range 0..0xffff
                return (int) (0xffffL * nVolume / nMaxVolume);
            }
        }
        // With no AudioManager or a zero max, the midpoint 0x7fff is reported.
        return 0x7fff;
    }

    void Vibrate(int nIntervalInMilliseconds) {
        Vibrator v = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) {
            return;
        }
        // A positive interval vibrates for that many milliseconds. Zero or a negative value
        // cancels any vibration in progress.
        if (nIntervalInMilliseconds > 0) {
            v.vibrate(nIntervalInMilliseconds);
        } else {
            v.cancel();
        }
    }
}
