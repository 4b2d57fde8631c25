/*
 * Describes one search hit; only id and url are non-null, so every other field needs a null check
 * before use.
 */
package com.gg.musicplayer.data.model

data class SearchResult(
    val id: Int,
    val full_title: String?,
    val title: String?,
    val artist: String?,
    val album: String?,
    val genre: String?,
    val url: String,
    val full_path: String?,
    val size_bytes: Long?,
    val bitrate: Int?,
    val duration: Double?,
    val artwork: String? = null
)
