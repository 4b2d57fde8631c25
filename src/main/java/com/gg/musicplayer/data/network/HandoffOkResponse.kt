/*
 * Reply carrying only a required ok flag, with no default.
 */
package com.gg.musicplayer.data.network

data class HandoffOkResponse(
    val ok: Boolean
)
