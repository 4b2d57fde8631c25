/*
 * Forwards a playlist switch and its tracks to PlaybackPolicy.onPlaylistSwitched, doing nothing if
 * unset.
 */
package com.gg.musicplayer.playback

import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track

private fun AutoLibrarySessionCallback.notifyPlaylistSwitched(info: PlayListInfo, tracks: List<Track>) {
    PlaybackPolicy.onPlaylistSwitched?.invoke(info, tracks)
}
