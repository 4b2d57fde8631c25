/*
 * Playlist with id, title, integer locked flag, optional discovery value and tracks.
 */
package com.gg.musicplayer.data.network

import com.gg.musicplayer.data.model.Track

data class PlaylistTracksResponse(
    val id: Int,
    val title: String,
    val locked: Int,
    val is_discovery_allow: Int? = null,
    val tracks: List<Track> = emptyList()
)
