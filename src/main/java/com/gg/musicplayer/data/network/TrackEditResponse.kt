package com.gg.musicplayer.data.network

/** A track as the admin edit form reads and writes it. */
data class TrackEditResponse(
    val id: Int,
    val title: String? = null,
    val artist: String? = null,
    val genre: String? = null,
    val tags: String? = null,
    val duration: Double? = null,
)
