/*
 * Poll reply pairing an ok flag with a handoff, null by default.
 */
package com.gg.musicplayer.data.network

data class HandoffPollResponse(
    val ok: Boolean,
    val handoff: HandoffInfo? = null
)
