package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    val repository: MusicRepository,
    private val controller: PlayerController,
) : ViewModel() {

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    fun requestEditTrack(trackId: Int) {
        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(trackEditSheet = repository.trackForEdit(trackId))
            } catch (_: Exception) {
                _state.value = _state.value.copy(error = "Няма достъп до редакцията на песента.")
            }
        }
    }

    fun dismissEditTrack() {
        // Null closes the edit sheet.
        _state.value = _state.value.copy(trackEditSheet = null)
    }

    fun saveTrackEdits(trackId: Int, title: String, artist: String, genre: String, tags: String, duration: Double?) {
        val trimmedTitle = title.trim()
        val trimmedArtist = artist.trim()
        var updatedTrack: Track? = null
        val updatedList = _state.value.trackList.map { t ->
            if (t.id == trackId) {
                t.copy(
                    title = trimmedTitle,
                    artist = trimmedArtist,
                    durationHint = duration ?: t.durationHint,
                ).also { updatedTrack = it }
            } else {
                t
            }
        }
        // The list is changed before the server call, and a failed save only sets error without
        // rolling the list back.
        _state.value = _state.value.copy(trackList = updatedList)
        // Copied into a local val because the captured var can't be smart-cast; it stays null when
        // no track has this id, so the controller is left alone.
        val track = updatedTrack
        if (track != null) {
            controller.replaceTrackById(trackId, track, "https://player.example/")
        }
        viewModelScope.launch {
            try {
                repository.updateTrack(
                    trackId = trackId,
                    title = trimmedTitle,
                    artist = trimmedArtist,
                    genre = genre.trim(),
                    tags = tags.trim(),
                    durationHint = duration,
                )
            } catch (_: Exception) {
                _state.value = _state.value.copy(error = "Грешка при запис на промените на сървъра.")
            }
        }
    }

    fun deleteTrackFromSystem(trackId: Int) {
        // The track leaves the list and the controller before the server delete runs, and a
        // failure does not restore it.
        _state.value = _state.value.copy(
            trackList = _state.value.trackList.filter { it.id != trackId },
        )
        controller.removeTrackById(trackId)
        viewModelScope.launch {
            try {
                repository.deleteTrack(trackId)
                _state.value = _state.value.copy(error = "Песента е изтрита от системата.")
            } catch (_: Exception) {
                _state.value = _state.value.copy(error = "Грешка при изтриване на песента от сървъра.")
            }
        }
    }

    fun createPlaylist(name: String, discoveryAllow: Boolean = true) {
        // Blank names are ignored with no error.
        if (name.isBlank()) return
        viewModelScope.launch {
            try {
                val response = repository.createPlaylist(name.trim(), discoveryAllow)
                // A failure in any of these three steps reports the same creation error.
                repository.switchPlaylist(response.lastId)
                refreshFromServer()
            } catch (_: Exception) {
                _state.value = _state.value.copy(error = "Грешка при създаване на плейлист.")
            }
        }
    }

}
