package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.model.UserLoadState
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.playback.PlayerController
import com.gg.musicplayer.ui.login.AuthScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the player screen and owns the loaded tracks.
 */
class PlayerViewModel(
    val repository: MusicRepository,
    val controller: PlayerController,
    private val isGuest: Boolean,
    private val onLoggedOut: () -> Unit,
    // Leaves guest mode for the given auth screen.
    private val onLeaveGuest: (AuthScreen) -> Unit
) : ViewModel() {

    private val _state = MutableStateFlow(PlayerUiState())
    /**
     * Stays set while the playlist remains full.
     */
    private var discoverFullNotified = false

    private fun applyLoadedState(loaded: UserLoadState, autoPlayTrackId: Int?, startPositionMs: Long) {
        val shuffle = loaded.extra?.shuffle ?: false
        val endBehavior = loaded.extra?.endBehavior ?: "stop"
        val continueOtherList = loaded.extra?.continueOtherList ?: false
        // A missing or unrecognised discover mode falls back to "similar", so only the five listed
        // values ever reach PlaybackPolicy.
        val discoverMode = loaded.extra?.discoverMode
            ?.takeIf { it in setOf("similar", "random", "next", "prev", "cycle") } ?: "similar"
        PlaybackPolicy.setShuffle(shuffle)

        // The active playlist's is_discovery_allow decides whether "discover" applies here;
        // "discover" on a list that doesn't allow it falls back to "stop".
        // An unknown flag counts as allowed.
        val discoveryAllowed = loaded.playList?.is_discovery_allow ?: 1
        val allowed = discoveryAllowed != 0
        val effective = if (endBehavior == "discover" && !allowed) "stop" else endBehavior
        PlaybackPolicy.setEndBehavior(effective)
        PlaybackPolicy.setContinueOtherList(continueOtherList)
        PlaybackPolicy.setDiscoverMode(discoverMode)
        PlaybackPolicy.setActivePlaylistDiscoveryAllowed(allowed)
        _state.value = _state.value.copy(
            shuffle = shuffle,
            endBehavior = effective,
            discoverMode = discoverMode,
            activePlaylistDiscoveryAllowed = allowed,
            continueOtherList = continueOtherList,
        )

        val startIndex = run {
            val target = autoPlayTrackId ?: loaded.currentTrackId
            // A null target, an id not in the list or an empty list all give index 0. With an
            // empty list, cur below is null.
            val idx = loaded.trackList.indexOfFirst { target != null && it.id == target }
            if (idx >= 0) idx else 0
        }

        // Clamp the resume point to 3s before the track's end when its hinted duration is known.
        val resumeDur = loaded.trackList.getOrNull(startIndex)?.durationHint
            ?.let { (it * 1000).toLong() } ?: 0L
        // With a 200.0 s hint, resumeDur is 200000 ms and the position is clamped to 0..197000. A
        // hint of 3 s or less, or none, only drops negative positions.
        val startPos = if (resumeDur > 3_000L) startPositionMs.coerceIn(0L, resumeDur - 3_000L)
            else startPositionMs.coerceAtLeast(0L)

        // The last argument is true only when a specific track was asked for, so a plain reload
        // restores the position without starting playback.
        controller.setQueue(loaded.trackList, "https://player.example/", startIndex, startPos, autoPlayTrackId != null)
        // Re-apply the effective shuffle to the new queue.
        applyEffectiveShuffle()

        PlaybackPolicy.setActivePlaylistId(loaded.activePlaylistId)
        val cur = loaded.trackList.getOrNull(startIndex)
        _state.value = _state.value.copy(
            loading = false,
            tracks = loaded.trackList,
            currentId = cur?.id,
            activePlaylistId = loaded.activePlaylistId,
            activePlaylistTitle = loaded.playList?.title,
            playlistLocked = (loaded.playList?.locked ?: 0) == 1,
            positionMs = startPos,
            durationMs = ((cur?.durationHint ?: 0.0) * 1000).toLong(),
        )
        // The flag is cleared whenever the list is no longer full, so a later fill can notify
        // again.
        if (!isPlaylistFull()) discoverFullNotified = false
        // This tests the stored endBehavior, not the effective one, so the message shows only when
        // "discover" was actually downgraded. Saving then persists the downgraded "stop".
        if (endBehavior == "discover" && !allowed) {
            _state.value = _state.value.copy(
                message = "„Автооткриване“ е изключено за този списък — режимът е свален на „Спри“."
            )
            saveStateDebounced()
        }
    }

    private suspend fun reloadPlaylistsSafely() {
        // If the fetch fails, the previous playlist list stays in state untouched and no message
        // is shown.
        val playlists = try { repository.playlists() } catch (e: Exception) { return }
        try {
            _state.value = _state.value.copy(playlists = playlists)
            PlaybackPolicy.setPlaylistsInOrder(playlists)
        } catch (e: Exception) { /* playlist list is best-effort */ }
    }

    /**
     * Switch to another playlist and reload from the server.
     * Switching to the list we're already on is a no-op.
     */
    fun switchToPlaylist(listId: Int) {
        if (listId == _state.value.activePlaylistId) return
        viewModelScope.launch {
            try {
                repository.switchPlaylist(listId)
                refreshFromServer()
            } catch (e: Exception) {
                _state.value = _state.value.copy(message = "Грешка при смяна на плейлиста.")
            }
        }
    }

    /**
     * Make [listId] the active playlist (if it isn't already), then reload it
     * from the server starting on [trackId].
     */
    fun openPlaylistAndPlay(listId: Int, trackId: Int) {
        viewModelScope.launch {
            try {
                // The switch request is skipped for the active list, but the reload still runs, so
                // the chosen track starts either way.
                if (_state.value.activePlaylistId != listId) {
                    repository.switchPlaylist(listId)
                }
                refreshFromServer(trackId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(message = "Грешка при зареждане на песента.")
            }
        }
    }

    /**
     * The session is no longer valid: log out and drop back to the login screen.
     * Guests have no session to drop.
     */
    private fun handleSessionFailure() {
        // Guests get no error and no callback.
        if (isGuest) return
        NetworkModule.logout()
        _state.value = _state.value.copy(
            loading = false,
            error = "Сесията е невалидна. Влез отново.",
        )
        // The error is set before the callback, so it is already in state when the callback runs.
        onLoggedOut()
    }

    /**
     * Sign out. Guest mode has no session to drop: back to the login screen instead.
     */
    fun logout() {
        if (isGuest) {
            onLeaveGuest(AuthScreen.LOGIN)
            return
        }
        NetworkModule.logout()
        onLoggedOut()
    }

    /** Ticks the seek bar / time. */
    private fun startProgressTicker() {
        viewModelScope.launch {
            // Polls every 500 ms until viewModelScope is cancelled when the ViewModel is cleared.
            while (true) {
                delay(500)
                _state.value = _state.value.copy(
                    positionMs = controller.currentPositionMs(),
                    durationMs = controller.durationMs(),
                )
            }
        }
    }
}
