package com.gg.musicplayer.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession

/** Resolves a controller's requested item list into a session-usable [MediaSession.MediaItemsWithStartPosition]. */
internal suspend fun resolveSetMediaItems(
    single: MediaItem?,
    callback: AutoLibrarySessionCallback,
    mediaSession: MediaSession,
    mediaItems: List<MediaItem>,
    startIndex: Int,
    startPositionMs: Long
): MediaSession.MediaItemsWithStartPosition {
    // Voice search: resolve the query and queue the matches in one handshake.
    single?.requestMetadata?.searchQuery?.let { query ->
        val results = callback.searchItems(query)
        // A voice query replaces the requested list, and playback always starts at the first match
        // from position 0; an empty search result gives an empty queue. Each match is resolved
        // without its URI, so it is queued under its track id like any other queue item.
        return MediaSession.MediaItemsWithStartPosition(
            results.map { callback.toQueueItem(it.buildUpon().setUri(null as Uri?).build()) }, 0, 0L)
    }
    // Only the single item's id is checked; with no single item the id is empty, so the request
    // falls through to the plain list.
    val id = single?.mediaId.orEmpty()
    return when {
        id.startsWith("queue:") -> callback.playFromQueue(mediaSession.player, id)
        id.startsWith("search:") -> callback.playFromSearch(id)
        id.startsWith("guest:") -> callback.playFromGuestList(id)
        // Playlist tracks are "<listId>:<trackId>" (see loadTrackItems).
        ':' in id -> callback.playFromPlaylist(id)
        else -> {
            // Resolve each requested item to its playable form; items we can't resolve are dropped.
            val resolved = mediaItems.mapNotNull { callback.resolveItem(it) }
            MediaSession.MediaItemsWithStartPosition(
                resolved,
                startIndex.coerceIn(0, (resolved.size - 1).coerceAtLeast(0)),
                startPositionMs
            )
        }
    }
}
