/*
 * Holds an ok flag and an ArtistDto list, defaulting to false and null.
 */
package com.gg.musicplayer.data.network

data class ArtistsResponse(val ok: Boolean = false, val artists: List<ArtistDto>? = null)
