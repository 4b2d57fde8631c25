/*
 * Reports an outcome where ok defaults to false and every other field stays null unless supplied.
 */
package com.gg.musicplayer.data.network

data class ArtistPlayResponse(
    val ok: Boolean = false,
    val listId: Int? = null,
    val trackId: Int? = null,
    val count: Int? = null,
    val error: String? = null,
)
