/*
 * Body for createPlaylist; discoveryAllow defaults to null when omitted.
 */
package com.gg.musicplayer.data.network

data class CreatePlaylistBody(
    val name: String,
    val discoveryAllow: Boolean? = null,
)
