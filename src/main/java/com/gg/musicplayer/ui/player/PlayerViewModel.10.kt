package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlayerViewModel(
    val repository: MusicRepository,
    val controller: PlayerController
) : ViewModel() {

    private val isGuest: Boolean = repository.isInGuestMode()

    private val _state = MutableStateFlow(PlayerUiState())

    private var reorderInFlight = 0

    /**
     * Serializes reorder calls so that they reach the repository one at a time, in order.
     */
    private val reorderMutex    = Mutex()

    fun removeTrack(trackId: Int) {
        if (isGuest) {
            _state.value = _state.value.copy(
                trackList = _state.value.trackList.filter { it.id != trackId }
            )
            controller.removeTrackById(trackId)
            viewModelScope.launch {
                try { repository.guestRemove(trackId) }
                catch (e: Exception) { _state.value = _state.value.copy(errorMessage = "Грешка при премахване на песента от сървъра.") }
            }
            return
        }
        // With no active playlist, nothing is removed, not even locally.
        val pid = _state.value.activePlaylistId ?: return
        _state.value = _state.value.copy(
            trackList = _state.value.trackList.filter { it.id != trackId }
        )
        controller.removeTrackById(trackId)
        viewModelScope.launch {
            try { repository.removeFromActivePlaylist(pid, trackId) }
            catch (e: Exception) { _state.value = _state.value.copy(errorMessage = "Грешка при премахване на песента от сървъра.") }
        }
    }

    fun moveTrack(trackId: Int, toIndex: Int) {
        if (isGuest) return
        val pid = _state.value.activePlaylistId ?: return
        val list = _state.value.trackList.toMutableList()
        val fromIndex = list.indexOfFirst { it.id == trackId }
        // The track may no longer be in the list.
        if (fromIndex < 0) return
        // Clamp so an out-of-range target moves the track to an end: with 5 tracks, 9 becomes 4
        // and -2 becomes 0. An empty list already returned above, so coerceIn never gets the range
        // 0..-1.
        val clamped = toIndex.coerceIn(0, list.lastIndex)
        if (fromIndex == clamped) return

        // Optimistic local UI reorder + sync the player immediately
        val moved = list.removeAt(fromIndex)
        list.add(clamped, moved)
        _state.value = _state.value.copy(trackList = list)
        controller.moveTrack(trackId, fromIndex, clamped)

        // Background server sync — serialized via mutex so reorders are sent in order
        val newOrder = list.map { it.id }
        // Decremented in finally, so failed syncs are counted out too.
        reorderInFlight++
        viewModelScope.launch {
            try {
                reorderMutex.withLock {
                    repository.reorderPlaylist(pid, newOrder)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(errorMessage = "Грешка при запазване на новия ред.")
            } finally {
                reorderInFlight--
            }
            // Runs whether the sync succeeded or failed.
            saveStateDebounced()
        }
    }
}
