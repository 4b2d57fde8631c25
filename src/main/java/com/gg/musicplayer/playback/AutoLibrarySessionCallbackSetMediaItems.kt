/*
 * Chooses the queue to play when media items are set on the session. A search query on single wins
 * and plays its results from the first item at position zero; otherwise the prefix of single's
 * media id picks a play handler, and anything else is resolved item by item.
 */
package com.gg.musicplayer.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession

private suspend fun AutoLibrarySessionCallback.setMediaItemsResult(
    single: MediaItem?,
    session: MediaSession,
    mediaItems: List<MediaItem>,
    startIndex: Int,
    startPositionMs: Long,
): MediaSession.MediaItemsWithStartPosition {
    val query = single?.requestMetadata?.searchQuery
    // A null single gives an empty id, which matches no prefix and falls to the resolve branch.
    val mediaId = single?.mediaId ?: ""

    return when {
        query != null -> {
            val results = searchItems(query)
            MediaSession.MediaItemsWithStartPosition(
                results.map { toQueueItem(it) }, 0, 0L
            )
        }
        mediaId.startsWith("queue:") ->
            playFromQueue(session.player, mediaId)
        mediaId.startsWith("pl:") ->
            playFromPlaylist(mediaId)
        mediaId.startsWith("search:") ->
            playFromSearch(mediaId)
        mediaId.startsWith("guest:") ->
            playFromGuestList(mediaId)
        else -> {
            val resolved = resolveMediaItems(mediaItems)
            MediaSession.MediaItemsWithStartPosition(
                resolved, startIndex.coerceIn(0, (resolved.size - 1).coerceAtLeast(0)), startPositionMs
            )
        }
    }
}
