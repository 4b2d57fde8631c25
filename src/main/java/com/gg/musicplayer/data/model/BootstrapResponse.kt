/*
 * Combines a success flag, user, config, playlist list and load state in one value.
 */
package com.gg.musicplayer.data.model

data class BootstrapResponse(
    val ok: Boolean,
    val user: UserInfo,
    val config: BootstrapConfig,
    val playlists: List<PlayListInfo>,
    val state: UserLoadState
)
