/*
 * All text fields are required; only duration may be null, in seconds.
 */
package com.gg.musicplayer.data.network

data class TrackUpdateBody(
    val title: String,
    val artist: String,
    val genre: String,
    val tags: String,
    val duration: Double?,
)
