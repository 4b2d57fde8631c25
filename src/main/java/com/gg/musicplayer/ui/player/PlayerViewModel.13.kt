package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel : ViewModel() {

    val repository = MusicRepository

    private val _state = MutableStateFlow(PlayerUiState())

    fun renamePlaylist(listId: Int, newName: String, discoveryAllow: Boolean?) {
        // Blank names are dropped with no error; other names are sent trimmed.
        if (newName.isBlank()) return
        viewModelScope.launch {
            try {
                // Local state takes the name the server returns, not the one typed.
                val patched = repository.renamePlaylist(listId, newName.trim(), discoveryAllow)
                // The server's flag wins; without it, anything but an explicit false counts as allowed
                val finalAllow = (patched.is_discovery_allow ?: if (discoveryAllow != false) 1 else 0) != 0
                // Update local playlists list
                _state.value = _state.value.copy(
                    playlists = _state.value.playlists.map { pl ->
                        if (pl.id == listId) pl.copy(
                            name = patched.name,
                            is_discovery_allow = if (finalAllow) 1 else 0
                        ) else pl
                    }
                )
                // If this is the active playlist, update state and reset discovery if OFF
                if (listId == _state.value.activePlaylistId) {
                    PlaybackPolicy.setActivePlaylistDiscoveryAllowed(finalAllow)
                    _state.value = _state.value.copy(
                        activePlaylistName = patched.name,
                        activeDiscoveryAllowed = finalAllow
                    )
                    // Reads the state after the copy above. A list that no longer allows discovery
                    // cannot keep "discover", so playback falls back to "stop" and the user is
                    // told why.
                    if (_state.value.endBehavior == "discover" && !finalAllow) {
                        // The policy changes first, then shuffle is reapplied, and only then do
                        // the UI state and the debounced save pick up "stop".
                        PlaybackPolicy.setEndBehavior("stop")
                        applyEffectiveShuffle()
                        _state.value = _state.value.copy(
                            endBehavior = "stop",
                            actionError = "„Автооткриване“ е изключено за този списък — режимът е свален на „Спри“."
                        )
                        saveStateDebounced()
                    }
                }
            } catch (_: Exception) {
                // Any failure in the block shows this message, including one in the local updates
                // after a successful call.
                _state.value = _state.value.copy(actionError = "Грешка при преименуване.")
            }
        }
    }

    /**
     * Does nothing when no playlist is active.
     */
    fun clearActiveQueue() {
        // Само активният плейлист може да се изчисти
        val pid = _state.value.activePlaylistId ?: return
        viewModelScope.launch {
            try {
                repository.clearQueue(pid)
                refreshFromServer()
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при изчистване на опашката.")
            }
        }
    }

    fun clearPlaylist(listId: Int) {
        // Only a non-active list is cleared in place by zeroing its track_count. The active one
        // goes through clearActiveQueue, which reloads the whole state.
        if (listId != _state.value.activePlaylistId) {
            viewModelScope.launch {
                try {
                    repository.clearQueue(listId)
                    // Обнови само plейлиста, не цялият state
                    _state.value = _state.value.copy(
                        playlists = _state.value.playlists.map { pl ->
                            if (pl.id == listId) pl.copy(track_count = 0) else pl
                        }
                    )
                } catch (_: Exception) {
                    _state.value = _state.value.copy(actionError = "Грешка при изчистване на списъка.")
                }
            }
            return
        }
        // Активният плейлист се изчиства през clearActiveQueue()
        clearActiveQueue()
    }

    fun deletePlaylist(listId: Int) {
        viewModelScope.launch {
            try {
                // The current active id goes with the request and is null when nothing is active.
                val resp = repository.deletePlaylist(listId, _state.value.activePlaylistId)
                if (!resp.success) {
                    _state.value = _state.value.copy(actionError = "Грешка при изтриване на списъка.")
                    return@launch
                }
                // Compared with the active id as it stands after the server call, not when the
                // delete was sent.
                if (listId == _state.value.activePlaylistId) {
                    // Re-poll state from the server
                    refreshFromServer()
                } else {
                    // Махаме от локалния списък
                    _state.value = _state.value.copy(
                        playlists = _state.value.playlists.filter { it.id != listId }
                    )
                }
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при изтриване на списъка.")
            }
        }
    }

    fun clearActionError() {
        _state.value = _state.value.copy(actionError = null)
    }
}
