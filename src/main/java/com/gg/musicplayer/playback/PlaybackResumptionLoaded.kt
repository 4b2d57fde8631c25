/*
 * Fetches the saved user load state through the callback's repository, suspending until it
 * returns.
 */
package com.gg.musicplayer.playback

import com.gg.musicplayer.data.model.UserLoadState

class PlaybackResumptionLoaded(
    private val callback: AutoLibrarySessionCallback,
) {
    suspend operator fun invoke(): UserLoadState = callback.repository.loadState()
}
