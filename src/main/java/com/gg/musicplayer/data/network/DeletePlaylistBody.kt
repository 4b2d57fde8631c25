/*
 * Body for deletePlaylist; currentListId must be passed but may be null.
 */
package com.gg.musicplayer.data.network

data class DeletePlaylistBody(
    val listId: Int,
    val currentListId: Int?,
)
