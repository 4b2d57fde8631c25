package com.gg.musicplayer.ui.player

/** Records a listen. Best-effort: a failure never disrupts playback. */
internal suspend fun PlayerViewModel.reportPlay(trackId: Int) {
    // Exceptions are swallowed, so a failed report is dropped and not retried.
    try {
        repository.recordPlay(trackId)
    } catch (e: Exception) {
    }
}
