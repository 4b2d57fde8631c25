package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    val repository: MusicRepository,
    internal val controller: PlayerController,
    internal val _state: MutableStateFlow<PlayerUiState>,
    private val guestPrefs: GuestPrefs,
    authManager: com.gg.musicplayer.data.auth.AuthManager,
) : ViewModel() {

    private val isGuest: Boolean = authManager.isGuest

    private val playerListener = object : Player.Listener {}

    private var saveJob: kotlinx.coroutines.Job? = null

    // Guests only keep the last track id locally; signed-in users get a debounced server save.
    private fun saveStateDebounced() {
        if (isGuest) {
            // With no current track, nothing is written.
            guestPrefs.setLastTrackId(controller.currentTrackId()?.toInt() ?: return)
            return
        }
        // Each call restarts the 2-second wait, so a burst of changes produces one save.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            kotlinx.coroutines.delay(2000)
            // State is read after the delay, so the save reflects the latest changes, not the
            // state at call time.
            val currentState = _state.value
            val currentId = controller.currentTrackId()
            try {
                repository.saveState(
                    playlistId = currentState.activePlaylistId,
                    trackId = currentId,
                    trackIndex = currentState.trackList.indexOfFirst { it.id == currentId?.toInt() },
                    null,
                    shuffle = currentState.shuffle,
                    endBehavior = currentState.endBehavior,
                    continueOtherList = currentState.continueOtherList,
                    discoverMode = currentState.discoverMode,
                )
            } catch (e: Exception) {
                // Save failure is ignored
            }
        }
    }

    // ── 生命周期 ──
    fun release() {
        // Cancelling the scope also drops any pending debounced save.
        viewModelScope.cancel()
        onCleared()
    }

    override fun onCleared() {
        // Clearing these shared callbacks stops PlaybackPolicy from calling into this ViewModel
        // after teardown.
        PlaybackPolicy.onTrackAppended = null
        PlaybackPolicy.onPlaylistFull = null
        PlaybackPolicy.onPlaylistSwitched = null
        controller.removeListener(playerListener)
        controller.release()
        super.onCleared()
    }

    companion object
}
