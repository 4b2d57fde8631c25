/*
 * Response holding an ok flag and track ids, defaulting to false and empty.
 */
package com.gg.musicplayer.data.network

data class PlaylistTrackIdsResponse(
    val ok: Boolean = false,
    val ids: List<Int> = emptyList()
)
