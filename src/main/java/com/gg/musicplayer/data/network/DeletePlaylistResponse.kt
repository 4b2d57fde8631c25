/*
 * Reply of deletePlaylist; success defaults to false when not supplied.
 */
package com.gg.musicplayer.data.network

data class DeletePlaylistResponse(
    val success: Boolean = false,
)
