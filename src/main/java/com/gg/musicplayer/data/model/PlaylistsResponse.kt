/*
 * Wraps an ok flag together with a list of PlayListInfo entries.
 */
package com.gg.musicplayer.data.model

data class PlaylistsResponse(
    val ok: Boolean,
    val playlists: List<PlayListInfo>
)
