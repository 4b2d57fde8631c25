package com.gg.musicplayer.playback

import com.gg.musicplayer.data.model.Track

/** Reports a track appended to the queue to the registered listener, if any. */
internal fun notifyTrackAppended(track: Track) {
    // Does nothing when no listener is registered.
    PlaybackPolicy.onTrackAppended?.invoke(track)
}
