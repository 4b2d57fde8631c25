package com.gg.musicplayer.playback

import androidx.media3.common.Player

import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.network.AddTrackResponse
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.network.PlaylistTracksResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Number of tracks per queue chunk. */
private const val QUEUE_CHUNK_SIZE = 200

/**
 * Decides what happens when playback reaches the end of the queue:
 *   • discover — fetch one new track, add it to the active playlist, append it and keep going.
 *   • shuffle  — random seek inside the current queue.
 *   • loop     — restart the queue from the beginning.
 *   • stop     — pause (or continue into the next playlist when that option is enabled).
 *   When the playlist is full, `onPlaylistFull` fires and playback pauses.
 *
 * While the last queue item plays, the next track is discovered ahead of time, so the fetch
 * and the add overlap the playing track.
 */
object DiscoverEngine {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate keeps
     * Player calls on the main thread and starts a launch at once when the caller is already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Single-flight guard so we never run two discoveries at once. */
    @Volatile private var discovering = false
    /** Track id the auto-discover has already appended a track for, so we only discover once per track. */
    @Volatile private var discoverAheadForId: Int? = null
    /** Single-flight guard for continuing from one playlist to the next. */
    @Volatile private var switchingList = false

    /** True once [player] is on (or past) its final queue item. A zero-item window counts as the end. */
    private fun isAtLastItem(player: Player): Boolean {
        val count = player.mediaItemCount
        // An index past the end also counts as the last item.
        return count == 0 || player.currentMediaItemIndex >= count - 1
    }

    /** Track ids in the player's queue, in order — the `exclude` payload for discover fetches. */
    private fun queueIds(player: Player): List<Int> =
        (0 until player.mediaItemCount).mapNotNull { player.getMediaItemAt(it).mediaId.toIntOrNull() }

    /** The track id of the item currently playing, taken from its media id. */
    private fun currentTrackId(player: Player): Int? =
        player.currentMediaItem?.mediaId?.toIntOrNull()

    /**
     * When the last queue item is playing, kick off a discovery in the background so the new track
     * is appended before it is needed — overlapping the network round-trip with the playing track.
     */
    fun maybeDiscoverAhead(player: Player) {
        if (PlaybackPolicy.endBehavior != "discover" || !PlaybackPolicy.activePlaylistDiscoveryAllowed || discovering) return
        if (!isAtLastItem(player)) return
        // Only discover once for the same current track.
        val ahead = currentTrackId(player) ?: return
        if (discoverAheadForId == ahead) return
        if (PlaybackPolicy.isPlaylistFull(player.mediaItemCount)) return
        appendDiscoverTrack(player, resumePlayback = false, aheadForId = ahead)
    }

    /**
     * Called when playback has run off the end of the queue. Applies the selected behaviour:
     * shuffle, discover (append + resume), loop (replay the first item), or stop.
     */
    fun onQueueEnded(player: Player) {
        // Outside discover mode, shuffle takes priority over loop and stop at the end of the
        // queue.
        if (PlaybackPolicy.endBehavior != "discover" && PlaybackPolicy.shuffle && player.mediaItemCount > 0) {
            playRandomQueueItem(player)
            return
        }
        when (PlaybackPolicy.endBehavior) {
            "discover" -> {
                if (!PlaybackPolicy.activePlaylistDiscoveryAllowed) {
                    if (PlaybackPolicy.shuffle && player.mediaItemCount > 0) {
                        playRandomQueueItem(player)
                    } else {
                        handleStopEnd(player)
                    }
                    return
                }
                if (!PlaybackPolicy.isPlaylistFull(player.mediaItemCount)) {
                    // Reached the last song → discover the next one and continue with it immediately.
                    appendDiscoverTrack(player, resumePlayback = true, aheadForId = currentTrackId(player))
                } else {
                    // Can't add a track — pause and notify the UI.
                    player.pause()
                    PlaybackPolicy.onPlaylistFull?.invoke()
                }
            }
            "loop" -> if (player.mediaItemCount > 0) {
                player.seekTo(0, 0L)
                player.play()
            }
            else -> handleStopEnd(player)
        }
    }

    /**
     * Advance to the next item. Outside discover mode, shuffle picks a random queue item;
     * at the last item the end behaviour applies.
     */
    fun onNextRequested(player: Player) {
        if (PlaybackPolicy.endBehavior == "discover") {
            if (isAtLastItem(player)) onQueueEnded(player) else player.seekToNextMediaItem()
            return
        }
        // With a single item, shuffle does not apply and the end behaviour is used instead.
        if (PlaybackPolicy.shuffle && player.mediaItemCount > 1) {
            playRandomQueueItem(player)
            return
        }
        if (isAtLastItem(player)) {
            onQueueEnded(player)
        } else {
            player.seekToNextMediaItem()
        }
    }

    /** Seeks to a random queue item other than the current one (when there is another) and plays. */
    private fun playRandomQueueItem(player: Player) {
        val count = player.mediaItemCount
        if (count == 0) return
        val current = player.currentMediaItemIndex
        val target = if (count == 1) 0 else {
            // When there are two or more items, a draw that hits the current index moves to the
            // next index, wrapping round, so the target is never the current item. For example,
            // with count 4 and current 3, a draw of 3 becomes 0.
            var candidate = (0 until count).random()
            if (candidate == current) candidate = (candidate + 1) % count
            candidate
        }
        player.seekTo(target, 0L)
        player.play()
    }

    /** "stop": optionally continue to the next playlist; otherwise just pause. */
    private fun handleStopEnd(player: Player) {
        if (PlaybackPolicy.continueOtherList && PlaybackPolicy.playlistsInOrder.size > 1) {
            if (!switchingList) {
                // The flag is set before launch so repeated end events are ignored until the
                // switch finishes. The finally block clears it even if the switch throws.
                switchingList = true
                scope.launch {
                    val switched = try {
                        continueToNextList(player)
                    } finally {
                        switchingList = false
                    }
                    if (!switched) player.pause()
                }
            }
        } else player.pause()
    }

    /**
     * Rebuild the player's playlist from the next stored playlist that has tracks, then continue
     * immediately. Returns false if no usable replacement list exists.
     */
    private suspend fun continueToNextList(player: Player): Boolean {
        val repo = PlaybackPolicy.repository ?: return false
        val lists = PlaybackPolicy.playlistsInOrder
        if (lists.size <= 1) return false
        val activeId = PlaybackPolicy.activePlaylistId
        // If the active id is not in the list, the index becomes 0, so the search starts at the
        // second playlist.
        val currentIndex = lists.indexOfFirst { it.id == activeId }.coerceAtLeast(0)

        var next: PlayListInfo? = null
        var full: PlaylistTracksResponse? = null
        // The steps wrap round the list, and the last step is the current playlist itself. For
        // example, with size 3 and index 2, the order is 0, 1, 2.
        for (step in 1..lists.size) {
            val candidate = lists[(currentIndex + step) % lists.size]
            val loaded = try { repo.playlistTracksFull(candidate.id) }
            catch (_: Exception) { null }
            if (loaded != null && loaded.tracks.isNotEmpty()) {
                // Make the loaded list the repository's active playlist; failures are ignored.
                try { repo.switchPlaylist(candidate.id) } catch (_: Exception) {}
                next = candidate
                full = loaded
                break
            }
        }
        val nextPlaylist = next ?: return false
        val nextFull = full ?: return false

        player.clearMediaItems()
        // Items are added in batches of 200; 450 tracks become 200, 200 and 50.
        nextFull.tracks.chunked(QUEUE_CHUNK_SIZE).forEach { chunk ->
            player.addMediaItems(chunk.map { it.toMediaItem(NetworkModule.baseUrl) })
        }
        player.prepare()
        player.seekTo(0, 0L)
        player.play()

        // A missing flag counts as discovery allowed, and any nonzero value becomes 1.
        val discovery = if ((nextFull.is_discovery_allow ?: 1) != 0) 1 else 0
        PlaybackPolicy.activePlaylistId = nextPlaylist.id
        PlaybackPolicy.activePlaylistDiscoveryAllowed = discovery != 0
        // This is cleared so the new list's last item can trigger discovery, even if its id
        // matches the old one.
        discoverAheadForId = null
        PlaybackPolicy.onPlaylistSwitched?.invoke(
            nextPlaylist.copy(songs = nextFull.tracks.size, is_discovery_allow = discovery),
            nextFull.tracks,
        )
        return true
    }

    /**
     * Fetch one discover/neighbour track, add it to the active playlist and append it to the player.
     * When [resumePlayback] is true, immediately seek to the newly-appended item and play.
     */
    private fun appendDiscoverTrack(player: Player, resumePlayback: Boolean, aheadForId: Int?) {
        if (discovering) return
        val repo = PlaybackPolicy.repository ?: return
        // The playlist id is read before launch, so the add targets the playlist that was active
        // when discovery was requested.
        val activeId = PlaybackPolicy.activePlaylistId
        // The flag is set before launch, so a second call fails the check above until the finally
        // block clears it.
        discovering = true
        scope.launch {
            try {
                val currentIds = queueIds(player)
                val referenceId = currentTrackId(player)
                val mode = when (PlaybackPolicy.discoverMode) {
                    "random", "next", "prev", "similar" -> PlaybackPolicy.discoverMode
                    "cycle" -> nextCycleMode()
                    else -> "similar"
                }
                // A failed fetch counts as no result.
                val result = try {
                    // next, prev and similar need a current track id; without one the result is
                    // null and counts as no track.
                    when (mode) {
                        "random" -> repo.randomTrack(currentIds)
                        "next" -> referenceId?.let { repo.nextTrack(it, currentIds) }
                        "prev" -> referenceId?.let { repo.prevTrack(it, currentIds) }
                        else -> referenceId?.let { repo.similarTrack(it, currentIds) }
                    }
                } catch (_: Exception) { null }
                // Ids already in the queue are dropped even if the server returns them.
                val track = result
                    ?.firstOrNull { it.id !in currentIds }
                if (track == null) {
                    // No new track available: when resuming, restart the queue from the beginning.
                    if (resumePlayback && player.mediaItemCount > 0) {
                        player.seekTo(0, 0L)
                        player.play()
                    }
                    return@launch
                }
                val uiTrack = track.toTrack()

                // When there is no active playlist and the user is not a guest, the server add is
                // skipped. The track is still appended locally, and so is it when the add throws.
                // Only an explicit playlistFull reply stops the append.
                val add: AddTrackResponse? = if (PlaybackPolicy.guest || activeId != null) {
                    try {
                        if (PlaybackPolicy.guest) repo.guestAdd(track.id)
                        else repo.addToActivePlaylist(activeId!!, track.id)
                    } catch (_: Exception) { null }
                } else null
                if (add?.playlistFull == true) {
                    player.pause()
                    PlaybackPolicy.onPlaylistFull?.invoke()
                    return@launch
                }

                // The count before adding is the index the new item will take.
                val indexAfterAdd = player.mediaItemCount
                player.addMediaItem(uiTrack.toMediaItem(NetworkModule.baseUrl))
                PlaybackPolicy.onTrackAppended?.invoke(uiTrack)
                // This is set only after a successful append, so a run that found nothing can be
                // retried while the same track plays.
                if (aheadForId != null) discoverAheadForId = aheadForId

                if (resumePlayback) {
                    player.seekTo(indexAfterAdd, 0L)
                    player.play()
                }
            } catch (_: Exception) {
            } finally {
                discovering = false
            }
        }
    }

    /** Promote a discovered search hit to a [Track]. */
    private fun SearchResult.toTrack(): Track {
        return Track(id, title, artist, url, duration, null, album, full_title)
    }

    /** Returns the discover mode for the current cycle step and advances the step. */
    private fun nextCycleMode(): String {
        val modes = listOf("next", "next", "random", "random", "prev", "prev", "similar", "similar")
        // mod keeps the step in 0..7 even if the stored value is negative or too large; for
        // example, -1 becomes 7. Each mode is used for two discoveries in a row.
        val current = PlaybackPolicy.discoverCycleStep.mod(modes.size)
        PlaybackPolicy.discoverCycleStep = (current + 1) % modes.size
        PlaybackPolicy.onDiscoverCycleStepChanged?.invoke(PlaybackPolicy.discoverCycleStep)
        return modes[current]
    }
}
