/*
 * Guest-add result holding ok and already flags, the Track, an error text and optional max.
 */
package com.gg.musicplayer.data.network

import com.gg.musicplayer.data.model.Track

data class GuestAddResponse(
    val ok: Boolean = false,
    val already: Boolean = false,
    val track: Track? = null,
    val error: String? = null,
    val max: Int? = null,
)
