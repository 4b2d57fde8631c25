package com.gg.musicplayer.data.network

// DTOs (Data Transfer Objects) — These define how we form responses.

data class YtItem(
    val video_id: String = "",
    val url: String = "",
    val title: String = "",
    val channel: String? = null,
    val thumbnail: String? = null,
    val published_at: String? = null
)
