/*
 * Builds one page of the browsable children for a parent id in a media library session. The full
 * child list comes from childrenCache or is built from login state, guest mode and the player's
 * current item, then it is stored and sliced by page and pageSize. A request for page 0 always
 * refills the cache that later pages read, and a later page whose parent was never cached loads
 * the list then.
 */
package com.gg.musicplayer.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService

import com.gg.musicplayer.data.network.NetworkModule
import com.google.common.collect.ImmutableList

private suspend fun AutoLibrarySessionCallback.getChildren(
    page: Int, pageSize: Int, parentId: String,
    session: MediaLibraryService.MediaLibrarySession,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<ImmutableList<MediaItem>> {
    // The first page always reloads; later pages reuse the cached list.
    val cached = if (page > 0) childrenCache[parentId] else null
    // On a cache miss the list is built, stored under parentId and then paged like a cached one.
    val items = cached ?: run {
        val player = session.player
        val loaded = when {
            parentId == "root" -> {
                // Without a login, root shows the now-playing and guest folders only in guest
                // mode, and is empty otherwise; listOfNotNull drops a null folder.
                if (!NetworkModule.isLoggedIn()) {
                    if (NetworkModule.isGuestMode())
                        listOfNotNull(nowPlayingFolder(player), guestListFolder())
                    else emptyList()
                } else {
                    listOfNotNull(nowPlayingFolder(player)) + loadPlaylistItems()
                }
            }
            parentId == "now_playing" -> nowPlayingItems(player)
            parentId == "guest_list" -> {
                // A missing or non-numeric current media id becomes null.
                val currentId = player.currentMediaItem?.mediaId?.toIntOrNull()
                loadGuestTrackItems(currentId)
            }
            parentId.startsWith("playlist:") -> {
                // For example "playlist:42" gives 42, while "playlist:abc" returns a bad-value
                // error and caches nothing.
                val listId = parentId.removePrefix("playlist:").toIntOrNull()
                    ?: return LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                val currentId = player.currentMediaItem?.mediaId?.toIntOrNull()
                loadTrackItems(listId, currentId)
            }
            else -> return LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
        }
        // Error branches return before this line, so only successful lists are cached.
        childrenCache[parentId] = loaded
        loaded
    }
    // The list is sliced to the requested page and copied into an immutable list for the result.
    return LibraryResult.ofItemList(ImmutableList.copyOf(this.page(items, page, pageSize)), params)
}
