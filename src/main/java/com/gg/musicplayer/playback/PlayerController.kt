/*
 * Connects to the app's Media3 playback session and lets the rest of the app control its queue and
 * playback state. connect builds a MediaController asynchronously from PlaybackService's session
 * token and stores it in one nullable field. Every other method goes through that field: before
 * the connection completes or after release, commands do nothing and queries return 0, false or
 * null. Queue entries use the track id as a string for their media id, so the methods that look a
 * track up by id scan the queue in order and compare strings. Track.toMediaItem builds those
 * entries.
 */
package com.gg.musicplayer.playback

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.gg.musicplayer.data.model.Track
import com.google.common.util.concurrent.MoreExecutors

/**
 * Thin wrapper around an async [MediaController]. All transport calls are no-ops
 * until the service connection is established.
 */
class PlayerController(private val context: Context) {

    /**
     * Assigned only in connect's listener and cleared by release. While it is null, every method
     * below is skipped.
     */
    private var controller: MediaController? = null

    /** Builds the controller. [onReady] is called once connected. */
    fun connect(onReady: (MediaController) -> Unit) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener(
            {
                // The listener runs only after the future has completed, so get() returns the
                // finished controller here. With directExecutor, the callback runs on whichever
                // thread completes the future.
                controller = future.get()
                controller?.let(onReady)
            },
            MoreExecutors.directExecutor(),
        )
    }

    /**
     * Replaces the queue with [tracks], prepares it, seeks to [startIndex] / [startPositionMs]
     * (index clamped to the queue) and applies [playWhenReady].
     */
    fun setQueue(
        tracks: List<Track>,
        baseUrl: String,
        startIndex: Int,
        startPositionMs: Long,
        playWhenReady: Boolean,
    ) {
        val items = tracks.map { it.toMediaItem(baseUrl) }
        val mc = controller ?: return
        mc.clearMediaItems()
        // Items are added in chunks rather than all at once.
        items.chunked(CHUNK_SIZE).forEach { mc.addMediaItems(it) }
        mc.prepare()
        // The index is clamped to the queue. With 3 items, startIndex 7 becomes coerceIn(0, 2),
        // which is 2. With an empty list, lastIndex is -1 and is raised to 0, so the range is
        // 0..0.
        mc.seekTo(startIndex.coerceIn(0, items.lastIndex.coerceAtLeast(0)), startPositionMs)
        mc.playWhenReady = playWhenReady
    }

    /** Seeks to the queue item whose media id is [trackId]. */
    fun playAtId(trackId: Int) {
        val mc = controller ?: return
        for (i in 0 until mc.mediaItemCount) {
            // The first matching position wins. If no item matches, playback is left unchanged.
            if (mc.getMediaItemAt(i).mediaId == trackId.toString()) {
                mc.seekTo(i, 0L)
                mc.play()
                return
            }
        }
    }

    fun playPause() {
        val mc = controller ?: return
        if (mc.isPlaying) mc.pause() else mc.play()
    }

    fun play() {
        controller?.play()
    }

    fun pause() {
        controller?.pause()
    }

    /**
     * These three return null rather than Unit when there is no controller.
     */
    fun next() = controller?.seekToNextMediaItem()

    fun previous() = controller?.seekToPreviousMediaItem()

    fun seekTo(positionMs: Long) = controller?.seekTo(positionMs)

    /**
     * This is false while unconnected, because a null state never equals STATE_ENDED.
     */
    val isEnded: Boolean get() = controller?.playbackState == Player.STATE_ENDED

    /** Seeks to [index] and starts playing from the beginning, if the item exists. */
    fun playFrom(index: Int) {
        val mc = controller ?: return
        if (index in 0 until mc.mediaItemCount) {
            mc.seekTo(index, 0L)
            mc.play()
        }
    }

    fun setShuffle(enabled: Boolean) {
        controller?.shuffleModeEnabled = enabled
    }

    fun setRepeatMode(mode: Int) {
        controller?.repeatMode = mode
    }

    fun rawPlayer(): Player? = controller

    fun removeTrackById(trackId: Int) {
        val mc = controller ?: return
        for (i in 0 until mc.mediaItemCount) {
            if (mc.getMediaItemAt(i).mediaId == trackId.toString()) {
                mc.removeMediaItem(i)
                return
            }
        }
    }

    fun moveTrack(trackId: Int, from: Int, to: Int) {
        val mc = controller ?: return
        if (from !in 0 until mc.mediaItemCount || to !in 0 until mc.mediaItemCount) return
        // Both indices must be in range, and the item at from must carry trackId. A stale position
        // or a mismatched id makes the call do nothing.
        if (mc.getMediaItemAt(from).mediaId != trackId.toString()) return
        mc.moveMediaItem(from, to)
    }

    fun replaceTrackById(trackId: Int, track: Track, baseUrl: String) {
        val mc = controller ?: return
        for (i in 0 until mc.mediaItemCount) {
            if (mc.getMediaItemAt(i).mediaId == trackId.toString()) {
                mc.replaceMediaItem(i, track.toMediaItem(baseUrl))
                return
            }
        }
    }

    /**
     * Returns null when nothing is current or the media id is not numeric.
     */
    fun currentTrackId(): Int? = controller?.currentMediaItem?.mediaId?.toIntOrNull()

    fun currentPositionMs(): Long = controller?.currentPosition ?: 0L

    /**
     * An unknown or non-positive duration is reported as 0.
     */
    fun durationMs(): Long = controller?.duration?.takeIf { it > 0 } ?: 0L

    val isPlaying: Boolean get() = controller?.isPlaying == true

    fun playWhenReady(): Boolean = controller?.playWhenReady == true

    /**
     * Returns 0 when unconnected, which looks the same as being on the first item.
     */
    fun currentMediaIndex(): Int = controller?.currentMediaItemIndex ?: 0

    fun mediaItemCount(): Int = controller?.mediaItemCount ?: 0

    fun appendTrack(track: Track, baseUrl: String) {
        val mc = controller ?: return
        mc.addMediaItem(track.toMediaItem(baseUrl))
        // An idle player would never pick up the new item; prepare it.
        if (mc.playbackState == Player.STATE_IDLE) mc.prepare()
    }

    fun addListener(listener: Player.Listener) {
        controller?.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        controller?.removeListener(listener)
    }

    fun release() {
        controller?.release()
        // Clearing the field puts the wrapper back in its unconnected no-op state, so connect can
        // be called again.
        controller = null
    }

    companion object {
        /**
         * Batch size used by setQueue when adding items with addMediaItems.
         */
        private const val CHUNK_SIZE = 200
    }
}

/** Maps this library [Track] to a playable item, resolving its URL against [baseUrl]. */
fun Track.toMediaItem(baseUrl: String): MediaItem {
    val metadata = MediaMetadata.Builder()
        .setTitle(title ?: fullTitle)
        .setArtist(artist)
        .setAlbumTitle(album)
        .build()
    return MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(baseUrl.trimEnd('/') + url)
        .setMediaMetadata(metadata)
        .build()
}
