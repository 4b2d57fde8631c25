/*
 * Holds one artist's id and name, with alias and genre optional and songs defaulting to zero.
 */
package com.gg.musicplayer.data.network

data class ArtistDto(
    val id: Int,
    val name: String,
    val aliasName: String? = null,
    val genre: String? = null,
    val songs: Int = 0,
)
