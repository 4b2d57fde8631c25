package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    val repository: MusicRepository,
    private val isGuest: Boolean,
    private val context: android.content.Context,
) : ViewModel() {

    private val _state = MutableStateFlow(PlayerUiState(isLoading = true))

    val controller = PlayerController(context)

    fun addTrackAndPlay(trackId: Int) {
        if (isGuest) {
            // Guest: play the track if it is already queued, otherwise add it locally and play it.
            val alreadyInQueue = _state.value.trackList.any { it.id == trackId }
            // Already queued tracks are played in place and never added a second time.
            if (alreadyInQueue) { controller.playAtId(trackId); return }
            guestAddAndPlay(listOf(trackId), playTrackId = trackId)
            return
        }
        // Adds the track to the active playlist. A full playlist shows its own message;
        // any other failure shows a generic one.
        val id = _state.value.activePlaylistId ?: return
        // Without an active playlist the call returns silently.
        viewModelScope.launch {
            try {
                val resp = repository.addToActivePlaylist(id, trackId)
                if (resp.playlistFull) {
                    // Falls back to the locally known limit when the response carries no max.
                    val max = resp.max ?: _state.value.playlistMaxTracks
                    _state.value = _state.value.copy(errorMessage = "Листът е пълен ($max песни).")
                } else if (resp.success) {
                    // Re-fetch so trackList/queue reflect the added track.
                    refreshFromServer(trackId)
                } else {
                    _state.value = _state.value.copy(errorMessage = "Грешка при добавяне на песента.")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(errorMessage = "Грешка при добавяне на песента.")
            }
        }
    }

    // Loads a section's ordered track list into the locked playlist and plays it from [trackId].
    // If the playlist already holds exactly this list, it is only refreshed; otherwise it is
    // cleared and refilled with the section's tracks.
    fun playFromSection(trackIds: List<Int>, trackId: Int) {
        if (isGuest) {
            guestAddAndPlay(trackIds, playTrackId = trackId)
            return
        }
        // The section is loaded into the locked playlist.
        val target = _state.value.playlists.firstOrNull { it.locked == 1 } ?: return
        if (trackIds.isEmpty()) return
        viewModelScope.launch {
            try {
                // Switch to the locked playlist first if it isn't the active one.
                if (_state.value.activePlaylistId != target.id) {
                    repository.switchPlaylist(target.id)
                }
                val current = try {
                    repository.playlistTrackIds(target.id)
                } catch (e: Exception) {
                    emptyList()
                }
                // List equality is order-sensitive: the same ids in a different order still
                // trigger a full clear and refill.
                if (current != trackIds) {
                    // Reconcile the server queue to the section's exact set/order.
                    repository.clearQueue(target.id)
                    // Tracks are added one by one in section order; failed adds are skipped, so
                    // the playlist may end shorter than trackIds.
                    for (tid in trackIds) {
                        try {
                            repository.addToActivePlaylist(target.id, tid)
                        } catch (e: Exception) {
                            // Skip a track that fails to add; keep loading the rest.
                        }
                    }
                }
                refreshFromServer(trackId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(errorMessage = "Грешка при зареждане на списъка.")
            }
        }
    }
}
