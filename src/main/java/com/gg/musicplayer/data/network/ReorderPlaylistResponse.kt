/*
 * Reply shape with one flag; when none is given it is false.
 */
package com.gg.musicplayer.data.network

data class ReorderPlaylistResponse(val success: Boolean = false)
