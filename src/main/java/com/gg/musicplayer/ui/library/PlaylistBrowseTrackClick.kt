/*
 * Binds a track to the selection callback, so invoking it passes that track to the callback.
 */
package com.gg.musicplayer.ui.library

import com.gg.musicplayer.data.model.Track

internal class PlaylistBrowseTrackClick(
    private val onTrackSelected: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        onTrackSelected(track)
    }
}
