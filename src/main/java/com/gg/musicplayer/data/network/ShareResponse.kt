package com.gg.musicplayer.data.network

/** A null or blank url means the server gave no link. */
data class ShareResponse(val ok: Boolean = false, val url: String? = null)
