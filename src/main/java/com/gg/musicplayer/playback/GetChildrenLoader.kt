/*
 * Builds one page of browsable children for a media library parent id. The id picks the source:
 * root folders by login or guest mode, now-playing items, guest tracks, or a numbered playlist's
 * tracks. The full loaded list is stored in the callback's childrenCache and then cut into a page
 * by the callback's page helper.
 */
package com.gg.musicplayer.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService

import com.gg.musicplayer.data.network.NetworkModule
import com.google.common.collect.ImmutableList

class GetChildrenLoader(
    private val parentId: String,
    private val page: Int,
    private val pageSize: Int,
    private val params: MediaLibraryService.LibraryParams?,
    private val callback: AutoLibrarySessionCallback,
    private val session: MediaLibraryService.MediaLibrarySession,
) {
    suspend operator fun invoke(): LibraryResult<ImmutableList<MediaItem>> {
        val player: Player = session.player
        // Only pages after the first read the cache. Page 0 or below always reloads and overwrites
        // the entry, so each first-page request refreshes the list that later pages slice.
        val cached = if (page > 0) callback.childrenCache[parentId] else null
        val children = cached ?: run {
            val loaded = when {
                parentId == "root" -> when {
                    // A logged-in root puts the now-playing folder first, if nowPlayingFolder
                    // returns one, and the playlists after it. A user who is neither logged in nor
                    // a guest gets an empty root.
                    NetworkModule.isLoggedIn() -> listOfNotNull(callback.nowPlayingFolder(player)) + callback.loadPlaylistItems()
                    NetworkModule.isGuestMode() -> listOfNotNull(
                        callback.nowPlayingFolder(player),
                        callback.guestListFolder(),
                    )
                    else -> emptyList()
                }
                parentId == "now_playing" -> callback.nowPlayingItems(player)
                parentId == "guest_list" -> {
                    val current = player.currentMediaItem?.mediaId?.toIntOrNull()
                    callback.loadGuestTrackItems(current)
                }
                parentId.startsWith("playlist:") -> {
                    // A suffix that is not a number, such as "playlist:abc", returns a bad-value
                    // error before anything is cached.
                    val listId = parentId.removePrefix("playlist:").toIntOrNull()
                        ?: return LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                    val current = player.currentMediaItem?.mediaId?.toIntOrNull()
                    callback.loadTrackItems(listId, current)
                }
                else -> return LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            }
            // The whole list is cached, not the page, so every page of the same parent slices one
            // list.
            loaded.also { callback.childrenCache[parentId] = it }
        }
        return LibraryResult.ofItemList(
            ImmutableList.copyOf(callback.page(children, page, pageSize)),
            params,
        )
    }
}
