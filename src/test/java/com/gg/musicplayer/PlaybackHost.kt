package com.gg.musicplayer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaLibraryService
import com.gg.musicplayer.playback.PlaybackService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Host glue for PlaybackService under Robolectric: what a device gives by itself (with
 * [RealTimeAudioTrack] for the audio output).
 */
object PlaybackHost {
    /** Creates PlaybackService and lets a MediaController's bindService reach it, as the system would. */
    fun startService(app: Application): ServiceController<PlaybackService> =
        Robolectric.buildService(PlaybackService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                it.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
            )
        }

    /**
     * Runs the main looper and the clock in small steps while the player's own threads load and
     * play, until [done] holds.
     */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }
}
