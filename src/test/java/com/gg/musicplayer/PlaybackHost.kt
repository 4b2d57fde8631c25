package com.gg.musicplayer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.session.MediaLibraryService
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.playback.PlaybackService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Host glue for PlaybackService and the screens under Robolectric: what a device gives by itself (with
 * [RealTimeAudioTrack] for the audio output).
 */
object PlaybackHost {
    /** A compose rule on a bare ComponentActivity, registered first: the app's manifest doesn't declare it (androidx's ui-test-manifest would). */
    fun composeRule() = ApplicationProvider.getApplicationContext<Application>().let { app ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        createAndroidComposeRule<ComponentActivity>()
    }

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
