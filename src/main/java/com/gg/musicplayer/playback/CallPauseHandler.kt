package com.gg.musicplayer.playback

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.media3.common.Player

/**
 * Automatic interruption-resume: pauses playback while a phone call is active and resumes when
 * the line clears — **only** if that pause was automatic, never a deliberate user pause. Uses the
 * call-mode signal (ringing / in-call / communication / call screening). Uses
 * `AudioManager.OnModeChangedListener` on API 31+ and falls back to the deprecated
 * `PhoneStateListener` on older devices.
 */
class CallPauseHandler(context: Context, private val player: Player) {

    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val telephony = context.getSystemService(TelephonyManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var started = false
    // True only when a call pause stopped playback (so we may resume on call end).
    private var pausedByCall = false

    // API 31+ strongly-typed listener. Null below API 31 (never referenced there, by SDK guard).
    private val modeListener: Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManager.OnModeChangedListener { mode -> onCallActive(isCallMode(mode)) }
        } else {
            null
        }

    // Legacy pre-API-31 fallback. Null on API 31+ (never instantiated there, by SDK guard).
    @Suppress("DEPRECATION")
    private val phoneListener: PhoneStateListener? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // Both ringing and off-hook count as an active call.
                    onCallActive(state != TelephonyManager.CALL_STATE_IDLE)
                }
            }
        } else {
            null
        }

    // Touch the player on the main thread only.
    private fun onCallActive(active: Boolean) =
        mainHandler.post {
            when {
                // Only a pause that happens here sets the flag; a player that was already paused
                // is left alone and never resumed.
                active && player.isPlaying -> {
                    pausedByCall = true
                    player.pause()
                }
                // A second active signal, such as ringing followed by in-call, finds the player
                // paused and leaves the flag set for call end.
                !active && pausedByCall -> {
                    pausedByCall = false
                    player.play()
                }
                // Call ended but we didn't pause it: leave playback untouched.
                else -> Unit
            }
        }

    fun start() {
        if (started) return
        started = true
        // Clears any flag left from an earlier run, so it cannot trigger a resume.
        pausedByCall = false
        // If registration throws, started stays true, so a later start() does not retry.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager?.addOnModeChangedListener(
                    { command -> mainHandler.post(command) },
                    modeListener as AudioManager.OnModeChangedListener,
                )
            } else {
                @Suppress("DEPRECATION")
                telephony?.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        } catch (_: Exception) {
            // No telephony / permission unavailable: best-effort, skip silently.
        }
    }

    fun stop() {
        if (!started) return
        started = false
        pausedByCall = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager?.removeOnModeChangedListener(modeListener as AudioManager.OnModeChangedListener)
            } else {
                @Suppress("DEPRECATION")
                telephony?.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (_: Exception) {
            // Best-effort.
        }
    }

    /**
     * Every other mode, including normal, counts as the call having ended.
     */
    private fun isCallMode(mode: Int): Boolean = when (mode) {
        AudioManager.MODE_RINGTONE,
        AudioManager.MODE_IN_CALL,
        AudioManager.MODE_IN_COMMUNICATION,
        AudioManager.MODE_CALL_SCREENING,
        -> true
        else -> false
    }
}
