/*
 * Reply body of addToActivePlaylist; playlistFull is true only when error equals "playlist_full".
 */
package com.gg.musicplayer.data.network

import com.gg.musicplayer.data.model.Track

data class AddTrackResponse(
    val success: Boolean = false,
    val already: Boolean = false,
    val track: Track? = null,
    val error: String? = null,
    val max: Int? = null,
) {
    val playlistFull: Boolean get() = error == "playlist_full"
}
