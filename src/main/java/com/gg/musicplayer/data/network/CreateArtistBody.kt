/*
 * Only name must be given; aliasName, genre and trackId default to null.
 */
package com.gg.musicplayer.data.network

data class CreateArtistBody(
    val name: String,
    val aliasName: String? = null,
    val genre: String? = null,
    val trackId: Int? = null,
)
