/*
 * Wraps a Player so that every controller listener sees a steadier queue and a trimmed view of the
 * player. Each listener passed to addListener is wrapped in a FilteringListener. That wrapper
 * hides timeline events the decider marks as repeats, shrinks oversized artwork, reports empty
 * tracks and strips the Previous commands while PlaybackPolicy.guest is set. The decider is
 * registered on the wrapped player in init, before any wrapper exists, so Media3's in-order
 * listener notification lets it set suppressCurrentEvent before the wrappers read it for the same
 * event.
 */
package com.gg.musicplayer.playback

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Keeps the transport/queue "calm" for any controller: no repeated timeline churn, shrunk artwork and no Previous on guest.
 * The timeline is tracked so that a source update with the same items and current duration is not passed on.
 * Also blocking the guest Previous.
 */
class QueueStablePlayer(private val exoPlayer: Player) : ForwardingPlayer(exoPlayer) {


    // artwork
    private var artworkSource: ByteArray? = null
    /**
     * JPEG bytes scaled from artworkSource, or null if decoding failed; it is reused for as long
     * as the same source array keeps arriving.
     */
    private var artworkScaled: ByteArray? = null

    private companion object {
        /**
         * Target for the longest side of scaled artwork, in pixels.
         */
        const val MAX_ARTWORK_PX = 512
        /**
         * Artwork of 65536 bytes or less is passed through untouched.
         */
        const val MAX_ARTWORK_BYTES = 64 * 1024

        /**
         * Commands hidden and ignored while PlaybackPolicy.guest is true.
         */
        val PREVIOUS_COMMANDS = listOf(
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )
    }

    // listener
    private val wrappers = HashMap<Player.Listener, Player.Listener>()
    /**
     * Media ids and the current item's duration from the last timeline that was let through; they
     * are the baseline for spotting a repeat.
     */
    private var lastIds: List<String> = emptyList()
    private var lastCurrentDurationUs: Long = C.TIME_UNSET
    /**
     * Set by the decider for each timeline event and read by every FilteringListener during the
     * same dispatch.
     */
    private var suppressCurrentEvent = false

    // Decides whether the next timeline event is a repeat that the wrapped listeners should not see
    private val decider = object : Player.Listener {
        // Only a source update can be a repeat; playlist changes always pass. For example, if ids
        // stay ["a","b"] and the current duration is unchanged, the event is suppressed and the
        // baseline stays as it was.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            val ids = mediaIds(timeline)
            val cur = currentDurationUs(timeline)
            suppressCurrentEvent = reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE
                    && ids == lastIds
                    && cur == lastCurrentDurationUs
            if (!suppressCurrentEvent) {
                lastIds = ids
                lastCurrentDurationUs = cur
            }
        }

        // After a move to another item, the baseline duration becomes that item's duration, so a
        // later source update is compared against the new current item.
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            lastCurrentDurationUs = currentDurationUs(exoPlayer.currentTimeline)
        }
    }

    init {
        exoPlayer.addListener(decider)

        // Pushes the freshly filtered commands to every wrapper when guest mode flips. toList
        // copies the values first, so a listener that adds or removes itself during the callback
        // does not disturb the loop.
        PlaybackPolicy.onGuestChanged = {
            val commands = availableCommands
            wrappers.values.toList().forEach { it.onAvailableCommandsChanged(commands) }
        }
    }

    override fun getAvailableCommands(): Player.Commands = filterCommands(super.getAvailableCommands())

    // give album art with less ram
    override fun getMediaMetadata(): MediaMetadata = shrinkArtwork(super.getMediaMetadata())

    /**
     * Tracks are always reported empty, both here and in onTracksChanged.
     */
    override fun getCurrentTracks(): Tracks = Tracks.EMPTY

    /**
     * Compares arrays by identity, so the same array is decoded only once; a new array with equal
     * contents is scaled again. If scaling fails, artworkScaled is null and the artwork data is
     * dropped while its type is kept.
     */
    private fun shrinkArtwork(metadata: MediaMetadata): MediaMetadata {
        val bytes = metadata.artworkData ?: return metadata
        if (bytes.size <= MAX_ARTWORK_BYTES) return metadata

        if (bytes !== artworkSource) {
            artworkSource = bytes
            artworkScaled = scaleArtwork(bytes)
        }

        return metadata
            .buildUpon()
            .setArtworkData(artworkScaled, metadata.artworkDataType)
            .build()
    }

    /**
     * Decodes bounds first, then picks the largest power-of-two sample size that keeps the longest
     * side at or above 512. For a 3000 px image, 3000/2 and 3000/4 are both at least 512, but
     * 3000/8 = 375 is not, so sampleSize is 4 and the decode gives about 750 px. A scale of
     * 512/750 then brings it to 512.
     */
    private fun scaleArtwork(data: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        val largest = max(bounds.outWidth, bounds.outHeight)
        // A failed bounds decode leaves the width and height non-positive, so nothing is returned.
        if (largest <= 0) return null

        var sampleSize = 1
        while (largest / (sampleSize * 2) >= MAX_ARTWORK_PX) sampleSize *= 2

        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: return null
        val current = max(bitmap.width, bitmap.height)

        val scale = MAX_ARTWORK_PX / current.toFloat()
        // Images already at or under 512 px, which are large only in bytes, are not resized; they
        // are just re-encoded below.
        val resized = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
                    .also { bitmap.recycle() }
        } else {
            bitmap
        }

        // Re-encodes as JPEG at quality 85 whatever the input format was, and recycles the bitmap
        // once its bytes are written.
        return ByteArrayOutputStream().use { output ->
            resized.compress(Bitmap.CompressFormat.JPEG, 85, output)
            resized.recycle()
            output.toByteArray()
        }
    }


    // guest transport
    override fun isCommandAvailable(command: Int): Boolean =
        (!PlaybackPolicy.guest || command !in PREVIOUS_COMMANDS) && super.isCommandAvailable(command)

    /**
     * While guest, the request is ignored even if a controller sends it despite the filtered
     * commands.
     */
    override fun seekToPrevious() {
        if (!PlaybackPolicy.guest) super.seekToPrevious()
    }

    override fun seekToPreviousMediaItem() {
        if (!PlaybackPolicy.guest) super.seekToPreviousMediaItem()
    }

    /**
     * Removes both Previous commands from the set while guest; otherwise the set passes unchanged.
     */
    private fun filterCommands(commands: Player.Commands): Player.Commands =
        if (PlaybackPolicy.guest) commands.buildUpon().removeAll(*PREVIOUS_COMMANDS.toIntArray()).build()
        else commands


    //listener
    override fun addListener(listener: Player.Listener) {
        // Keeps the mapping from the original listener to its wrapper so removeListener can
        // unregister the wrapper it actually added.
        val wrapper = FilteringListener(listener)
        wrappers[listener] = wrapper
        super.addListener(wrapper)

    }

    override fun removeListener(listener: Player.Listener) {
        // Falls back to the listener itself when no wrapper is recorded for it.
        super.removeListener(wrappers.remove(listener) ?: listener)
    }

    /**
     * Reuses one Window for every index; an empty timeline gives an empty list, which equals the
     * initial baseline.
     */
    private fun mediaIds(timeline: Timeline): List<String> {
        val window = Timeline.Window()
        return List(timeline.windowCount) { i -> timeline.getWindow(i, window).mediaItem.mediaId }
    }

    /**
     * Uses the player's current index, not one taken from the given timeline; an index outside the
     * timeline yields C.TIME_UNSET.
     */
    private fun currentDurationUs(timeline: Timeline): Long {
        val index = exoPlayer.currentMediaItemIndex
        if (index < 0 || index >= timeline.windowCount) return C.TIME_UNSET
        return timeline.getWindow(index, Timeline.Window()).durationUs
    }

    /**
     * The way:
     * Timeline: dropped while the decider marks the current event as a repeat.
     * Command: for consistency
     * Metadata: trimmed artwork.
     * Tracks: empty.
     */
    private inner class FilteringListener(private val d: Player.Listener) : Player.Listener {
        /**
         * Skipped only for the event the decider has just marked as a repeat.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            if (!suppressCurrentEvent) d.onTimelineChanged(timeline, reason)
        }

        /**
         * Filters again, so command changes coming from the wrapped player also lose Previous
         * while guest.
         */
        override fun onAvailableCommandsChanged(commands: Player.Commands) =
            d.onAvailableCommandsChanged(filterCommands(commands))

        /**
         * The remaining callbacks are forwarded unchanged, apart from tracks and media metadata.
         */
        override fun onEvents(player: Player, events: Player.Events) = d.onEvents(player, events)
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) = d.onMediaItemTransition(item, reason)
        override fun onTracksChanged(tracks: Tracks) = d.onTracksChanged(Tracks.EMPTY)
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = d.onMediaMetadataChanged(shrinkArtwork(mediaMetadata))
        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) = d.onPlaylistMetadataChanged(mediaMetadata)
        override fun onIsLoadingChanged(isLoading: Boolean) = d.onIsLoadingChanged(isLoading)
        /**
         * Deprecated callbacks are forwarded as well, so listeners that override only the old
         * forms still receive them.
         */
        @Suppress("OVERRIDE_DEPRECATION") override fun onLoadingChanged(isLoading: Boolean) = d.onLoadingChanged(isLoading)
        override fun onTrackSelectionParametersChanged(p: TrackSelectionParameters) = d.onTrackSelectionParametersChanged(p)
        @Suppress("OVERRIDE_DEPRECATION") override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) = d.onPlayerStateChanged(playWhenReady, state)
        override fun onPlaybackStateChanged(state: Int) = d.onPlaybackStateChanged(state)
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = d.onPlayWhenReadyChanged(playWhenReady, reason)
        override fun onPlaybackSuppressionReasonChanged(reason: Int) = d.onPlaybackSuppressionReasonChanged(reason)
        override fun onIsPlayingChanged(isPlaying: Boolean) = d.onIsPlayingChanged(isPlaying)
        override fun onRepeatModeChanged(repeatMode: Int) = d.onRepeatModeChanged(repeatMode)
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = d.onShuffleModeEnabledChanged(shuffleModeEnabled)
        override fun onPlayerError(error: PlaybackException) = d.onPlayerError(error)
        override fun onPlayerErrorChanged(error: PlaybackException?) = d.onPlayerErrorChanged(error)
        @Suppress("OVERRIDE_DEPRECATION") override fun onPositionDiscontinuity(reason: Int) = d.onPositionDiscontinuity(reason)
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) =
            d.onPositionDiscontinuity(oldPosition, newPosition, reason)
        override fun onPlaybackParametersChanged(parameters: PlaybackParameters) = d.onPlaybackParametersChanged(parameters)
        override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) = d.onSeekBackIncrementChanged(seekBackIncrementMs)
        override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) = d.onSeekForwardIncrementChanged(seekForwardIncrementMs)
        override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) = d.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs)
        override fun onAudioSessionIdChanged(audioSessionId: Int) = d.onAudioSessionIdChanged(audioSessionId)
        override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) = d.onAudioAttributesChanged(audioAttributes)
        override fun onVolumeChanged(volume: Float) = d.onVolumeChanged(volume)
        override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) = d.onSkipSilenceEnabledChanged(skipSilenceEnabled)
        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) = d.onDeviceInfoChanged(deviceInfo)
        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) = d.onDeviceVolumeChanged(volume, muted)
        override fun onVideoSizeChanged(videoSize: VideoSize) = d.onVideoSizeChanged(videoSize)
        override fun onSurfaceSizeChanged(width: Int, height: Int) = d.onSurfaceSizeChanged(width, height)
        override fun onRenderedFirstFrame() = d.onRenderedFirstFrame()
        @Suppress("OVERRIDE_DEPRECATION") override fun onCues(cues: List<Cue>) { d.onCues(cues) }
        override fun onCues(cueGroup: CueGroup) = d.onCues(cueGroup)
        override fun onMetadata(metadata: Metadata) = d.onMetadata(metadata)
    }
}
