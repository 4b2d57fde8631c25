/*
 * Reply shape whose defaults are success false and null name and is_discovery_allow.
 */
package com.gg.musicplayer.data.network

data class RenamePlaylistResponse(
    val success: Boolean = false,
    val name: String? = null,
    val is_discovery_allow: Int? = null,
)
