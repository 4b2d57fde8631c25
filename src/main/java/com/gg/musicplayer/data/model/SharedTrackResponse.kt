/*
 * Combines an ok flag, a Track and a share URL string, all non-null.
 */
package com.gg.musicplayer.data.model

data class SharedTrackResponse(
    val ok: Boolean,
    val track: Track,
    val shareUrl: String
)
