/*
 * Guest list result holding a Track list, empty by default, plus ok and optional max.
 */
package com.gg.musicplayer.data.network

import com.gg.musicplayer.data.model.Track

data class GuestListResponse(val ok: Boolean = false, val tracks: List<Track> = emptyList(), val max: Int? = null)
