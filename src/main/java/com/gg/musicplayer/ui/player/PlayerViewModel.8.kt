package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.network.Mp3JobResponse
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.DiscoverEngine
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the class PlayerViewModel. It covers playback controls, shuffle,
// end-of-queue behaviour, discover mode and the handling of a finished YouTube conversion.
// Members used here that are declared in other parts:
//   private fun applyGuestPolicy()
//   private fun refreshFromServer(selectTrackId: Int? = null, delayMs: Long = 0L)
//   private suspend fun reloadPlaylistsSafely()
//   private fun updateYtConversion(videoId: String, conversion: YtConversion?)
//   private fun saveStateDebounced()
class PlayerViewModel(
    private val repository: MusicRepository,
    private val controller: PlayerController,
    private val guestPrefs: GuestPrefs,
) : ViewModel() {

    private val isGuest: Boolean = repository.isGuestMode

    private val _state = MutableStateFlow(PlayerUiState())

    private var discoverFullNotified = false

    private fun failYtConversion(videoId: String, message: String) {
        // The entry is kept with its error instead of being cleared, unlike a finished conversion.
        updateYtConversion(videoId, YtConversion(running = false, error = message))
        _state.value = _state.value.copy(toastMessage = message)
    }

    private suspend fun onYtConversionDone(videoId: String, response: Mp3JobResponse) {
        updateYtConversion(videoId, null)
        val title = response.song?.title ?: "Песента"
        val listName = response.defaultListName ?: "Default"
        var played = false
        // A full default list gets only the toast: no track switch, no playlist reload, and played
        // stays false.
        if (response.playlistFull) {
            _state.value = _state.value.copy(
                toastMessage = "„$title“ е конвертирана, но „$listName“ достигна максималния брой песни — не е добавена автоматично.",
            )
        } else {
            _state.value = _state.value.copy(
                toastMessage = "Готово: „$title“ е добавена в „$listName“.",
            )
            val listId = response.defaultListId
            val songId = response.songId
            if (listId != null) {
                /* Грешка при четене на листа се третира като „песента не е в листа“. */
                val songInList = songId != null && try {
                    // The check is false when songId is null or reading the list throws, so either
                    // case is treated as the song not being in the list.
                    repository.playlistTracks(listId).any { it.id == songId }
                } catch (e: Exception) {
                    false
                }
                if (!songInList) {
                    // If the song is absent, the list is refreshed only when it is already the
                    // active one.
                    if (_state.value.activePlaylistId == listId) refreshFromServer()
                } else {
                    try {
                        // Switch first so the refresh selects songId inside the default list;
                        // played turns true only if both calls succeed.
                        if (_state.value.activePlaylistId != listId) repository.switchPlaylist(listId)
                        refreshFromServer(songId)
                        played = true
                    } catch (e: Exception) {
                        _state.value = _state.value.copy(toastMessage = "Грешка при пускане на песента.")
                    }
                }
            }
            reloadPlaylistsSafely()
        }
        // A new nanoTime stamp makes every completion a distinct state value, so two finishes with
        // the same outcome are still both emitted.
        _state.value = _state.value.copy(
            ytConversionDone = YtConversionDone(System.nanoTime(), played),
        )
    }

    fun playTrack(trackId: Int) {
        controller.playAtId(trackId)
    }

    fun togglePlayPause() {
        controller.playPause()
    }

    /**
     * Does nothing while rawPlayer() returns null.
     */
    fun next() {
        /* Следващата песен се избира от DiscoverEngine. */
        controller.rawPlayer()?.let { DiscoverEngine.onNextRequested(it) }
    }

    fun previous() {
        // Guests cannot go back.
        if (isGuest) return
        controller.previous()
    }

    /**
     * An empty queue counts as being on the last item.
     */
    private fun isOnLastQueueItem(): Boolean =
        controller.mediaItemCount() == 0 ||
            controller.currentMediaIndex() >= controller.mediaItemCount() - 1

    fun seekTo(positionMs: Long) {
        controller.seekTo(positionMs)
        // The state takes the requested position immediately rather than waiting for the player to
        // report it.
        _state.value = _state.value.copy(positionMs = positionMs)
    }

    fun toggleShuffle() {
        val newShuffle = !_state.value.shuffle
        PlaybackPolicy.setShuffle(newShuffle)
        // Shuffle lives only in PlaybackPolicy; the player's own shuffle is always kept off.
        controller.setShuffle(false)
        _state.value = _state.value.copy(shuffle = newShuffle)
        // Guests store shuffle in guestPrefs and re-apply their policy instead of calling
        // saveStateDebounced.
        if (isGuest) { guestPrefs.setShuffle(newShuffle); applyGuestPolicy(); return }
        saveStateDebounced()
    }

    fun toggleEndBehavior() {
        val next = when (_state.value.endBehavior) {
            "stop" -> "loop"
            "loop" -> "discover"
            else -> "stop"
        }
        // Discovery is skipped when the active list forbids it, so from "loop" the cycle falls
        // back to "stop"; any unrecognised value also leads to "stop".
        val safeNext = if (
            next == "discover" &&
            !_state.value.activePlaylistDiscoveryAllowed
        ) "stop" else next
        PlaybackPolicy.setEndBehavior(safeNext)
        applyEffectiveShuffle()
        _state.value = _state.value.copy(
            endBehavior = safeNext,
            toastMessage = when (safeNext) {
                "loop"     -> "В края: повтаря листа отначало"
                "discover" -> "В края: добавя нови песни от базата"
                else       -> "В края: спира"
            },
        )
        saveStateDebounced()

        /* Плеърът вече е спрял в края — прилагаме новото поведение веднага. */
        if (controller.isEnded) {
            controller.rawPlayer()?.let { DiscoverEngine.onQueueEnded(it) }
        } else if (
            safeNext == "discover" && isOnLastQueueItem()
        ) {
            /* Още свири последният трак — търсим следваща песен предварително. */
            controller.rawPlayer()?.let { DiscoverEngine.maybeDiscoverAhead(it) }
        }
    }

    /**
     * Плеърът остава без собствен shuffle; режимът се пази в `PlaybackPolicy`.
     */
    private fun applyEffectiveShuffle() {
        controller.setShuffle(false)
    }

    fun setContinueOtherList(enabled: Boolean) {
        PlaybackPolicy.setContinueOtherList(enabled)
        _state.value = _state.value.copy(continueOtherList = enabled)
        saveStateDebounced()
    }

    fun setDiscoverMode(mode: String) {
        // Unknown modes are ignored without changing state or saving.
        if (mode !in setOf(
                "similar",
                "random",
                "next",
                "prev",
                "cycle",
            )
        ) return
        PlaybackPolicy.setDiscoverMode(mode)
        _state.value = _state.value.copy(discoverMode = mode)
        saveStateDebounced()
    }

    private fun isPlaylistFull(): Boolean {
        val maxTracks = _state.value.playlistMaxTracks
        // A limit of 0 or less means unlimited; with a limit of 50, a list of 50 tracks is full.
        return maxTracks > 0 && _state.value.trackList.size >= maxTracks
    }

    private fun notifyPlaylistFullOnce() {
        // The toast appears at most once while discoverFullNotified stays true.
        if (discoverFullNotified) return
        discoverFullNotified = true
        _state.value = _state.value.copy(
            toastMessage = "Листът достигна максималния брой песни " +
                "(${_state.value.playlistMaxTracks}) — плейбекът спира.",
        )
    }
}
