/*
 * Value type for one track: id and url are required, the other fields are nullable, and streamUrl
 * defaults to null.
 */
package com.gg.musicplayer.data.model

data class Track(
    val id: Int,
    val title: String?,
    val artist: String?,
    val url: String,
    val durationHint: Double?,
    val artwork: String?,
    val album: String?,
    val fullTitle: String?,
    val streamUrl: String? = null
)
