package com.gg.musicplayer

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host glue (robolectric.properties): Robolectric's AudioTrack counts every written frame as
 * played at once, so ExoPlayer would finish a track the moment it is loaded. Here the playback
 * head moves with the (Robolectric) clock while the track plays, as an audio device would.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var startedAt = -1L

    private fun elapsedMs() = playedMs + if (startedAt < 0) 0 else SystemClock.uptimeMillis() - startedAt

    @Implementation protected fun native_start() {
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis()
    }

    @Implementation protected fun native_pause() {
        playedMs = elapsedMs()
        startedAt = -1
    }

    @Implementation override fun flush() {
        super.flush()
        playedMs = 0
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis()
    }

    @Implementation override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsedMs() * track.sampleRate / 1000).toInt()
}
