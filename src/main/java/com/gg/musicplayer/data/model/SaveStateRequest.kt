/*
 * Groups playlist, track, index and volume values that are all nullable, plus an ExtraState that
 * defaults to null.
 */
package com.gg.musicplayer.data.model

data class SaveStateRequest(
    val activePlaylistId: Int?,
    val currentTrackId: Int?,
    val currentIndex: Int?,
    val volume: Double?,
    val extra: ExtraState? = null
)
