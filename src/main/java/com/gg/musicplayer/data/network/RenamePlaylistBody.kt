/*
 * Body holding a playlist id, a name and an optional discovery flag.
 */
package com.gg.musicplayer.data.network

data class RenamePlaylistBody(
    val listId: Int,
    val name: String,
    val discoveryAllow: Boolean? = null
)
