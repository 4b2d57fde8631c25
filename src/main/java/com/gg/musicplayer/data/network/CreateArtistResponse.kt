/*
 * Holds ok and created flags, both defaulting to false, plus one ArtistDto and an ArtistDto list,
 * both defaulting to null.
 */
package com.gg.musicplayer.data.network

data class CreateArtistResponse(
    val ok: Boolean = false,
    val created: Boolean = false,
    val artist: ArtistDto? = null,
    val artists: List<ArtistDto>? = null,
)
