/*
 * Same shape as ArtistsResponse: an ok flag defaulting to false and a nullable ArtistDto list.
 */
package com.gg.musicplayer.data.network

data class LinkedArtistsResponse(
    val ok: Boolean = false,
    val artists: List<ArtistDto>? = null,
)
