package com.gg.musicplayer.data.network

/**
 * Full API response wrapper.
 */
data class YtSearchResponse(
    val success: Boolean = true,
    val query: String? = null,
    val cached: Boolean = false,
    val items: List<YtItem>? = null,
    val error: String? = null,
    val retry_after: Int? = null
)
