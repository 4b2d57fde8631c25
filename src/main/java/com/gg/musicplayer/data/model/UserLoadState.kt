/*
 * Groups a playlist, track list, active playlist id, index, track id, volume and extra state;
 * every field but trackList is nullable, and extra defaults to null.
 */
package com.gg.musicplayer.data.model

data class UserLoadState(
    val playList: PlayListInfo?,
    val trackList: List<Track>,
    val activePlaylistId: Int?,
    val currentIndex: Int?,
    val currentTrackId: Int?,
    val volume: Double?,
    val extra: ExtraState? = null
)
