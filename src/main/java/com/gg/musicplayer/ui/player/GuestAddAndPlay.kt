package com.gg.musicplayer.ui.player

/**
 * Adds each of [trackIds] as a guest (skipping tracks already in the list) and then
 * plays [playTrackId] if it is in the list. A full playlist is reported only once.
 */
internal suspend fun PlayerViewModel.guestAddAndPlay(trackIds: List<Int>, playTrackId: Int?) {
    // Tracks whether the full-playlist error is already shown. Later ids are still tried, but each
    // full response is skipped without overwriting that error.
    var sawPlaylistFull = false
    trackIds.forEach { id ->
        if (_state.value.trackList.any { it.id == id }) return@forEach
        val resp = try {
            repository.guestAdd(id)
        } catch (e: Exception) {
            null
        }
        val added = resp?.track
        if (resp?.playlistFull == true) {
            if (!sawPlaylistFull) {
                val cap = resp.max ?: _state.value.playlistMaxTracks
                _state.value = _state.value.copy(error = "Списъкът е пълен ($cap песни).")
                sawPlaylistFull = true
            }
            return@forEach
        }
        // An "already" response counts as success only when the server also returns the track.
        if ((resp?.success == true || resp?.already == true) && added != null) {
            _state.value = _state.value.copy(trackList = _state.value.trackList + added)
            controller.appendTrack(added, "https://media-host.example/")
        } else {
            _state.value = _state.value.copy(error = "Грешка при добавяне на песента.")
        }
    }
    val wantId = playTrackId
    // A null playTrackId matches nothing, so nothing plays.
    val target = _state.value.trackList.firstOrNull { wantId != null && it.id == wantId }
    if (target != null) {
        // Read before playAtId changes the current track. The play is recorded here only when the
        // target was already current.
        val wasCurrent = controller.currentTrackId() == target.id
        controller.playAtId(target.id)
        if (wasCurrent) guestPrefs.recordPlay(target)
    }
}
