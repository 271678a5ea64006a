/*
 * Wraps one MediaPlayer behind a valid flag that gates every playback call, so calls on a released
 * or failed player are ignored and the getters return 0. release frees the player and saves its
 * position; recreate reloads the remembered file and seeks back.
 */
package com.belsavex.soundplayer

import android.media.AudioManager
import android.media.MediaPlayer

class AudioPlayer {
    private var mp = MediaPlayer()
    private var file : String? = null
    private var valid : Boolean = true
    private var savedPos : Int? = null

    fun setFileName(path: String) {
        // A released player cannot be reused, so a fresh one is made first.
        if (!valid) mp = MediaPlayer()
        // Try to load audio from disk
        try {
            file = path             // Memorize the file name for the recreate
            mp.reset()
            mp.setDataSource(path)

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mp.prepare()

            mp.isLooping = false
            valid = true
        } catch (e: Exception) {
            e.printStackTrace()
            mp.release()
            valid = false
        }
    }

    fun play() {
        if (valid) mp.start()
    }

    fun pause() {
        if (valid) mp.pause()
    }

    fun getDuration() = if (valid) mp.duration else 0

    fun getPos(): Int {
        return if (valid) mp.currentPosition else 0
    }

    fun setPos(pos: Int) {
        if (valid) mp.seekTo(pos)
    }

    fun release() {
        if (valid) {
            savedPos = getPos()
            valid = false
            mp.release()
        }
    }

    fun recreate() {
        val fn = file
        val p = savedPos
        // This only runs after release has stored a position, and it clears that position so a
        // second call does nothing.
        if (fn != null && p != null) {
            setFileName(fn)
            setPos(p)
            savedPos = null
        }
    }
}
