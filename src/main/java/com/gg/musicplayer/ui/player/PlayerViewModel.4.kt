package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val repository: MusicRepository,
    private val controller: PlayerController,
) : ViewModel() {
    private var syncInFlight = false
    // >0 -> имаме неизпратена/неприета сървърна пренареждане; активната синхронизация я отлага
    private var reorderInFlight = 0

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private fun startQueueSync() {
        viewModelScope.launch {
            // Докато се свири или потребителят отсъства, състоянието се проверява
            // всяка секунда без синхронизиране; иначе синхронизираме на 20 секунди.
            val QUICK_INTERVAL_MS = 1_000L
            val SLOW_INTERVAL_MS = 20_000L
            while (true) {
                val quick = _state.value.isPlaying || isIdleTooLong()
                delay(if (quick) QUICK_INTERVAL_MS else SLOW_INTERVAL_MS)
                // The quick one-second ticks never sync; they only recheck the state. Syncing
                // happens only when playback is stopped and the user is not idle.
                if (!_state.value.isPlaying && !isIdleTooLong()) syncOnce(manual = false)
            }
        }
    }

    /** Една итерация на синхронизацията на опашката с активния списък. Пропуска се,
     *  докато има зареждане, друга синхронизация или неприключено пренареждане. */
    private suspend fun syncOnce(manual: Boolean = false) {
        val current = _state.value
        // Syncing during a pending reorder would overwrite the reordered queue with the older
        // server order.
        if (current.loading || syncInFlight || reorderInFlight > 0) return
        val activePlaylistId = current.activePlaylistId
        if (activePlaylistId == null) {
        if (manual) _state.value = _state.value.copy(message = "Няма активен списък за синхронизиране.")
        return
    }
        // The finally block clears this flag on every exit, including the early returns on fetch
        // errors.
        syncInFlight = true
        try {
            // Плейлистите се опресняват, ако са се променили.
            try {
                val freshPlaylists = repository.playlists()
                if (freshPlaylists != _state.value.playlists) {
                    _state.value = _state.value.copy(playlists = freshPlaylists)
                    PlaybackPolicy.setPlaylistsInOrder(freshPlaylists)
                }
            } catch (_: Exception) { /* грешка при плейлистите не спира синхронизацията */ }

            // Евтина проверка: първо се сравняват само id-тата.
            val freshIds = try {
                repository.playlistTrackIds(activePlaylistId)
            } catch (e: Exception) {
                if (manual) _state.value = _state.value.copy(message = "Грешка при синхронизиране.")
                return
            }
            val localIds = _state.value.trackList.map { it.id }
            // Full tracks are fetched only when the id lists differ.
            if (freshIds != localIds) {
                val tracks = try {
                    repository.playlistTracks(activePlaylistId)
                } catch (e: Exception) {
                    if (manual) _state.value = _state.value.copy(message = "Грешка при синхронизиране.")
                    return
                }
                reconcileActiveList(tracks)
                if (manual) _state.value = _state.value.copy(message = "Опашката е синхронизирана с активното устройство.")
            } else if (manual) {
                _state.value = _state.value.copy(message = "Опашката вече е синхронизирана.")
            }
        } finally {
            syncInFlight = false
        }
    }

    fun syncQueueWithActiveDevice() {
        recordUserInteraction()
        viewModelScope.launch { syncOnce(manual = true) }
    }

    /** Приравнява локалната опашка към сървъра. Ако сървърът само е добавил песни
     *  в края, те се добавят без прекъсване; иначе опашката се подменя, като текущата
     *  песен и позицията се запазват, ако тя още е в списъка. Локалните обекти на
     *  песните се пазят за непроменените id-та. */
    private fun reconcileActiveList(serverTracks: List<Track>) {
        val serverIds = serverTracks.map { it.id }
        val localTracks = _state.value.trackList
        val localIds = localTracks.map { it.id }
        if (serverIds == localIds) return

        // Запазваме локалните обекти за вече познатите id-та.
        val localById = localTracks.associateBy { it.id }
        val merged = serverTracks.map { localById[it.id] ?: it }
        val currentId = controller.currentTrackId()
        val wasPlaying = controller.playWhenReady()

        // Само добавяне в края → append, без да прекъсваме текущата песен.
        if (serverIds.size > localIds.size && serverIds.take(localIds.size) == localIds) {
            for (t in merged.drop(localIds.size)) controller.appendTrack(t, "https://music.example/")
            _state.value = _state.value.copy(trackList = merged)
            return
        }

        // Иначе — пълна подмяна на опашката.
        val inServer = currentId != null && serverIds.contains(currentId)
        val newIndex = if (inServer) {
            serverIds.indexOf(currentId)
        } else {
            // When the current track is gone from the server list, the same index is kept but
            // clamped to the new list. For example, local index 5 with three server tracks gives
            // 2; an empty server list gives 0, as does an unknown current id.
            localIds.indexOf(currentId).takeIf { it >= 0 }
                ?.coerceAtMost(serverIds.lastIndex.coerceAtLeast(0)) ?: 0
        }
        // The position is kept only when the same track is still present; otherwise playback
        // starts from 0.
        val startMs = if (inServer) controller.currentPositionMs() else 0L
        // Playback resumes only if it was playing before and the new queue is not empty.
        controller.setQueue(merged, "https://music.example/", newIndex, startMs, wasPlaying && serverIds.isNotEmpty())
        applyEffectiveShuffle()
        _state.value = _state.value.copy(trackList = merged, currentTrackId = serverIds.getOrNull(newIndex))
        saveStateDebounced()
    }

}
