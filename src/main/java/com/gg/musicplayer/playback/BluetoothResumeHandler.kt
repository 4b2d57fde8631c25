package com.gg.musicplayer.playback

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player

/**
 * Resumes the player automatically once a Bluetooth output re-appears after a disconnect paused
 * playback.
 *
 * Driven by [AudioDeviceCallback] plus a player listener.
 */
class BluetoothResumeHandler(
    context: Context,
    private val player: Player,
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var started = false
    // True only when playback paused because Bluetooth disconnected (not a user pause).
    private var pausedByDisconnect = false
    private var lastPauseAt = 0L

    private val resumeRunnable = Runnable { resumeIfPending() }

    private val playerListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            when {
                playWhenReady -> {
                    // Playback resumed (auto or manual): cancel any pending resume.
                    pausedByDisconnect = false
                    mainHandler.removeCallbacks(resumeRunnable)
                }
                // This pause does not update lastPauseAt, because the disconnect itself is already
                // the recorded cause.
                reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> {
                    // Output dropped: remember it so we can resume when Bluetooth returns.
                    pausedByDisconnect = true
                }
                else -> {
                    // A user (or other system) pause cancels any pending resume.
                    pausedByDisconnect = false
                    // Timestamp read by onAudioDevicesRemoved to decide if a later disconnect
                    // caused this pause.
                    lastPauseAt = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            if (!pausedByDisconnect) return
            if (addedDevices.any { it.isBluetoothOutput() }) {
                // Give the new route a moment to become the active output before resuming.
                mainHandler.removeCallbacks(resumeRunnable)
                mainHandler.postDelayed(resumeRunnable, RESUME_DELAY_MS)
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (removedDevices.any { it.isBluetoothOutput() }) {
                // A disconnect always cancels a pending resume, so none fires on a route that has
                // just gone away.
                mainHandler.removeCallbacks(resumeRunnable)
                // Example: a pause at 10 s and a disconnect at 20 s are 10 s apart, within 15 s,
                // so auto-resume is armed.
                if (!player.playWhenReady &&
                    SystemClock.elapsedRealtime() - lastPauseAt <= PAUSE_BEFORE_DISCONNECT_MS
                ) {
                    // Paused shortly before the disconnect: treat the disconnect as the cause and arm auto-resume.
                    pausedByDisconnect = true
                }
            }
        }
    }

    fun start() {
        if (started) return
        started = true
        player.addListener(playerListener)
        // Callbacks run on the main handler, the same thread that runs the player listener and the
        // delayed resume.
        audioManager?.registerAudioDeviceCallback(deviceCallback, mainHandler)
    }

    fun stop() {
        if (!started) return
        started = false
        mainHandler.removeCallbacks(resumeRunnable)
        player.removeListener(playerListener)
        audioManager?.unregisterAudioDeviceCallback(deviceCallback)
    }

    private fun resumeIfPending() {
        // State can change during the resume delay, so it is checked again here, and the policy
        // flag is read when the resume fires.
        if (!started || !pausedByDisconnect || !PlaybackPolicy.resumeOnBluetoothConnect) return
        // Cleared before the other checks, so each disconnect gets at most one resume attempt.
        pausedByDisconnect = false
        if (player.playWhenReady || player.mediaItemCount == 0) return
        // An idle player will not play until it is prepared.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    private fun AudioDeviceInfo.isBluetoothOutput(): Boolean =
        isSink && type in BLUETOOTH_OUTPUT_TYPES

    private companion object {
        // Delay after the device callback fires, so the new Bluetooth route is established first.
        const val RESUME_DELAY_MS = 2_000L
        // How recently playback must have paused for a disconnect to count as the cause.
        const val PAUSE_BEFORE_DISCONNECT_MS = 15_000L

        // Output types considered Bluetooth: classic A2DP plus LE audio headsets and speakers.
        val BLUETOOTH_OUTPUT_TYPES = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
        )
    }
}
