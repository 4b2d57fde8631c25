/*
 * Passes an appended track to PlaybackPolicy.onTrackAppended, when that callback is set.
 */
package com.gg.musicplayer.playback

import com.gg.musicplayer.data.model.Track

private fun AutoLibrarySessionCallback.notifyTrackAppended(track: Track) {
    PlaybackPolicy.onTrackAppended?.invoke(track)
}
