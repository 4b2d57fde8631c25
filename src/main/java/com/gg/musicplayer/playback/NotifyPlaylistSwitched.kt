/*
 * Hands a playlist and its tracks to the PlaybackPolicy.onPlaylistSwitched hook. Nothing happens
 * while that hook is null.
 */
package com.gg.musicplayer.playback

import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track

class NotifyPlaylistSwitched(
    private val list: PlayListInfo,
    private val tracks: List<Track>,
) {
    operator fun invoke() {
        PlaybackPolicy.onPlaylistSwitched?.invoke(list, tracks)
    }
}
