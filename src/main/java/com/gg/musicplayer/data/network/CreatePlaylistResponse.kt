/*
 * Decoded reply of createPlaylist; is_discovery_allow is nullable, so replies may omit it.
 */
package com.gg.musicplayer.data.network

data class CreatePlaylistResponse(
    val success: Boolean,
    val lastId: Int,
    val is_discovery_allow: Int? = null,
)
