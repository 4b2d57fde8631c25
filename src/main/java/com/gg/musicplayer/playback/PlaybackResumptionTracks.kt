/*
 * Loads the guest track list through the callback, suspending until it returns.
 */
package com.gg.musicplayer.playback

import com.gg.musicplayer.data.model.Track

class PlaybackResumptionTracks(
    private val callback: AutoLibrarySessionCallback,
) {
    suspend operator fun invoke(): List<Track> = callback.loadGuestTracks()
}
