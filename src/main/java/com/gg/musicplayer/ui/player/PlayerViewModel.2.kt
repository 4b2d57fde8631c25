package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.DiscoverEngine
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.playback.PlayerController
import com.gg.musicplayer.ui.login.AuthScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

// Excerpt: this file shows one part of the PlayerViewModel class. This part holds the
// guest loading, guest policy, guest discover toggle, and server refresh logic.
// Members used here that are declared elsewhere in the class:
//   private fun applyLoadedState(loaded: UserLoadState, autoPlayTrackId: Int?, startPositionMs: Long = 0L)
//   private suspend fun reloadPlaylistsSafely()
//   private fun handleSessionFailure()
//   private fun isOnLastQueueItem(): Boolean
//   private fun applyEffectiveShuffle()
class PlayerViewModel(
    private val controller: PlayerController,
    val repository: MusicRepository,
    private val isGuest: Boolean,
    val guestPrefs: GuestPrefs,
    private val onLeaveGuest: (AuthScreen) -> Unit,
) : ViewModel() {
    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private fun loadGuest() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            var lastError: IOException? = null
            // One initial try plus up to three retries with a growing back-off on network errors.
            for (attempt in 1..4) {
                try {
                    NetworkModule.ensureGuestSession()
                    val res = repository.guestList()
                    // A missing max is stored as 0.
                    val maxTracks = res.max ?: 0
                    PlaybackPolicy.playlistMaxTracks = maxTracks
                    // Clears playlist-scoped settings in the shared PlaybackPolicy so that earlier
                    // values don't apply to the guest queue.
                    PlaybackPolicy.activePlaylistId = null
                    PlaybackPolicy.activePlaylistDiscoveryAllowed = true
                    PlaybackPolicy.continueOtherList = false
                    PlaybackPolicy.playlistsInOrder = emptyList()
                    PlaybackPolicy.discoverMode = "next"
                    _state.value = _state.value.copy(
                        guestDiscover = guestPrefs.discover,
                        discoverMode = "next",
                        shuffle = guestPrefs.shuffle,
                        maxTracks = maxTracks,
                    )
                    // Must run after the state copy above, because it reads shuffle and
                    // guestDiscover from _state.
                    applyGuestPolicy()
                    val tracks = res.tracks
                    // An unknown or null lastTrackId gives -1, which becomes 0 and starts at the
                    // first track. An empty list also gives 0, leaving currentTrackId null and the
                    // duration 0.
                    val startIdx = tracks.indexOfFirst { it.id == guestPrefs.lastTrackId }.coerceAtLeast(0)
                    controller.setQueue(tracks, "https://media-host.example/", startIdx, 0L, false)
                    // Runs after setQueue so the shuffle setting applies to the new queue.
                    applyEffectiveShuffle()
                    _state.value = _state.value.copy(
                        queue = tracks,
                        currentTrackId = tracks.getOrNull(startIdx)?.id,
                        positionMs = 0L,
                        durationMs = ((tracks.getOrNull(startIdx)?.durationHint ?: 0.0) * 1000).toLong(),
                        currentPlaylistName = "Моят списък",
                        isLoading = false,
                    )
                    return@launch
                } catch (e: IOException) {
                    lastError = e
                    // Waits 1500, 3000 and then 4500 ms before the second, third and fourth tries.
                    // There is no wait after the fourth failure, so about 9 s pass before the
                    // error is shown.
                    if (attempt <= 3) delay(1500L * attempt)
                } catch (e: Exception) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        queue = emptyList(),
                    )
                    return@launch
                }
            }
            // Reached only when all four attempts failed with IOException.
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Грешка при зареждане: ${lastError?.message ?: lastError?.let { it::class.simpleName }}",
            )
        }
    }

    private fun applyGuestPolicy() {
        val s = _state.value
        PlaybackPolicy.shuffle = s.shuffle
        // Shuffle always forces "stop": discovery at the end only runs for an in-order queue.
        PlaybackPolicy.endBehavior = if (s.guestDiscover && !s.shuffle) "discover" else "stop"
        PlaybackPolicy.discoverMode = "next"
    }

    fun toggleGuestDiscover() {
        if (!isGuest) return
        val next = !_state.value.guestDiscover
        guestPrefs.discover = next
        _state.value = _state.value.copy(
            guestDiscover = next,
            guestMessage = if (next) {
                "Автооткриване: включено"
            } else {
                "Автооткриване: изключено"
            },
        )
        applyGuestPolicy()
        // Enabling discovery takes effect at once. A queue that has already ended is extended now,
        // and one on its last item prefetches ahead. With no raw player nothing happens.
        if (PlaybackPolicy.endBehavior == "discover") {
            when {
                controller.isEnded() -> {
                    controller.rawPlayer()?.let { DiscoverEngine.onQueueEnded(it) }
                }
                isOnLastQueueItem() -> {
                    controller.rawPlayer()?.let { DiscoverEngine.maybeDiscoverAhead(it) }
                }
            }
        }
    }

    fun leaveGuest(screen: AuthScreen = AuthScreen.LOGIN) {
        onLeaveGuest(screen)
    }

    private fun guestAddAndPlay(trackIds: List<Int>, playTrackId: Int?) {
        viewModelScope.launch {
            when (val r = repository.addTracksAnonymous(trackIds)) {
                is ResultState.Success -> {
                    val res = r.data
                    // Keeps the current limit when the response omits max.
                    val maxTracks = res.max ?: _state.value.maxTracks
                    // Read before the queue below is replaced, since afterwards it would reflect
                    // the new tracks.
                    val wasEmpty = _state.value.queue.isEmpty()
                    PlaybackPolicy.playlistMaxTracks = maxTracks
                    _state.value = _state.value.copy(
                        queue = res.tracks,
                        maxTracks = maxTracks,
                        currentPlaylistName = "Моят списък",
                    )
                    let {
                        val targetId = playTrackId
                        val appendedStartIdx = if (targetId != null) {
                            res.playTrackResolved ?: res.tracks.indexOfFirst { it.id == targetId }
                        } else -1

                        // A queue that was empty beforehand has no earlier block, so the target is
                        // looked up by id across the whole list, falling back to index 0.
                        if (!wasEmpty && appendedStartIdx >= 0) {
                            val count = res.tracks.size
                            // Treats appendedStartIdx as an offset into the newly added block. For
                            // example, 10 tracks come back and 3 were added, so prevSize is 7; an
                            // offset of 1 plays index 8.
                            val prevSize = (count - trackIds.size).coerceAtLeast(0)
                            val indexToPlay = (prevSize + appendedStartIdx).coerceAtLeast(0)
                            playResolvedTracks(res.tracks, indexToPlay, _state.value.autoplay)
                        } else {
                            val indexToPlay = (playTrackId?.let { res.tracks.indexOfFirst { t -> t.id == it } } ?: 0).coerceAtLeast(0)
                            playResolvedTracks(res.tracks, indexToPlay, _state.value.autoplay)
                        }
                    }
                }
                is ResultState.Error -> _state.value = _state.value.copy(guestMessage = r.message)
                is ResultState.Loading -> Unit
            }
        }
    }

    private fun refreshFromServer(autoPlayTrackId: Int? = null, startPositionMs: Long = 0L) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val loaded = repository.loadState()
                applyLoadedState(loaded, autoPlayTrackId, startPositionMs)
                reloadPlaylistsSafely()
            } catch (e: HttpException) {
                handleSessionFailure()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    guestMessage = "Грешка при обновяване: ${e.message ?: e::class.simpleName}",
                )
            }
        }
    }
}
