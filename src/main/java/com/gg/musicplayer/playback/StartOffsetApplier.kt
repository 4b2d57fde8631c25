/*
 * Seeks each newly current media item to the start offset in its metadata extras, and seeks back
 * to 0 if that offset turns out to be at or beyond the item's duration. onMediaItemTransition
 * performs the seek and records the item id and offset as pending, and onPlaybackStateChanged
 * checks them at a READY state for that same item once its duration is known. Both callbacks
 * return early while the player supplier yields null.
 */
package com.gg.musicplayer.playback

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

@Suppress("UnsafeOptInUsageError")
class StartOffsetApplier(
    private val player: () -> Player?,
) : Player.Listener {
    private var lastMediaId: String? = null
    private var pendingCheckMediaId: String? = null
    private var pendingStartMs: Long = 0L

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val p = player() ?: return
        val newId = mediaItem?.mediaId
        val sameAsPrevious = newId == lastMediaId
        lastMediaId = newId
        pendingCheckMediaId = null
        // Null items, repeats and transitions back to the same id get no seek.
        if (mediaItem == null || sameAsPrevious || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) return
        val startAtMs = startAtMs(mediaItem)
        if (startAtMs <= 0L) return
        if (p.currentPosition > EXPLICIT_POSITION_THRESHOLD_MS) return
        p.seekTo(startAtMs)
        pendingCheckMediaId = newId
        pendingStartMs = startAtMs
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_READY) return
        val p = player() ?: return
        val pendingId = pendingCheckMediaId ?: return
        val currentId = p.currentMediaItem?.mediaId
        if (currentId != pendingId) {
            pendingCheckMediaId = null
            return
        }
        val durationMs = p.duration
        // An unknown duration keeps the check pending for a later READY state.
        if (durationMs == C.TIME_UNSET) return
        pendingCheckMediaId = null
        if (pendingStartMs >= durationMs) {
            p.seekTo(0L)
        }
    }

    /** Start offset the item carries in its metadata extras (0 = none). */
    private fun startAtMs(mediaItem: MediaItem): Long =
        mediaItem.mediaMetadata.extras?.getLong(EXTRA_START_AT_MS) ?: 0L

    private companion object {
        const val EXPLICIT_POSITION_THRESHOLD_MS = 1_000L
        const val EXTRA_START_AT_MS = "start_at_ms"
    }
}
