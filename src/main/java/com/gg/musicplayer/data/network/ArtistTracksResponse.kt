/*
 * Holds an ok flag, an ArtistDto and a SearchResult track list, each defaulting to false or null.
 */
package com.gg.musicplayer.data.network

import com.gg.musicplayer.data.model.SearchResult

data class ArtistTracksResponse(
    val ok: Boolean = false,
    val artist: ArtistDto? = null,
    val tracks: List<SearchResult>? = null,
)
