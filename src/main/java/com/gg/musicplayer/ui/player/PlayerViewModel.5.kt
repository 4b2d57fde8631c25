package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

// Handoff polling, the device picker and the handoff start, undo and reset actions,
// all of which update the player state flow.
class PlayerViewModel(
    val repository: MusicRepository,
    private val controller: PlayerController
) : ViewModel() {

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private val dismissedHandoffIds = mutableSetOf<Int>()

    private fun startHandoffPolling() {
        viewModelScope.launch {
            while (true) {
                // While playing or idle too long no request is made, so the state is
                // checked again after 1 s; otherwise the server is polled every 15 s.
                val fast = _state.value.isPlaying || isIdleTooLong()
                delay(if (fast) 1000L else 15000L)
                // The delay may have changed the state, so both conditions are read again before
                // any request is made.
                if (_state.value.isPlaying || isIdleTooLong()) continue // skip polls while actively playing or idle too long
                // No poll while a sent handoff can still be undone or an incoming one is shown, so
                // a shown offer is never replaced by a newer one.
                if (_state.value.handoffSentId != null ||
                    _state.value.incomingHandoff != null
                ) continue
                try {
                    val hf = repository.pollHandoff()
                    // A handoff whose id is in dismissedHandoffIds is dropped, so a dismissed
                    // offer does not come back.
                    if (hf != null && hf.id !in dismissedHandoffIds) {
                        _state.value = _state.value.copy(incomingHandoff = hf)
                    }
                } catch (e: HttpException) {
                    // 401: the session is no longer valid — stop polling.
                    if (e.code() == 401) {
                        handleSessionFailure()
                        return@launch
                    }
                    // Any other HTTP error: try again on the next tick.
                } catch (_: Exception) {
                    // Any other failure: try again on the next tick.
                }
            }
        }
    }

    fun openDevicePicker() {
        // The picker opens in its loading state before the request starts; on failure it closes
        // again.
        _state.value = _state.value.copy(devicePickerOpen = true, devicesLoading = true)
        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(devices = repository.devices(), devicesLoading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    devicePickerOpen = false,
                    devicesLoading = false,
                    errorMessage = "Не успяхме да заредим устройствата."
                )
            }
        }
    }

    fun closeDevicePicker() {
        _state.value = _state.value.copy(devicePickerOpen = false)
    }

    fun handoffTo(deviceId: String) {
        // The playlist and mode settings come from this snapshot at call time; the position is
        // read only once the coroutine runs.
        val snap = _state.value
        // The controller's track wins; the state's track is the fallback.
        val currentId = controller.currentTrackId() ?: snap.currentTrackId
        viewModelScope.launch {
            try {
                // The position goes as seconds with a fraction: 83500 ms becomes 83.5. The track
                // index is null when the current track is not in trackList.
                val id = repository.createHandoff(
                    deviceId,
                    currentId,
                    controller.currentPositionMs() / 1000.0,
                    snap.activePlaylistId,
                    snap.trackList.indexOfFirst { it.id == currentId }
                        .takeIf { it >= 0 },
                    snap.shuffle,
                    snap.endBehavior,
                    snap.discoverMode,
                    snap.continueOtherList
                )
                if (id == null) {
                    // No handoff id: no pause, local playback continues.
                    _state.value = _state.value.copy(
                        devicePickerOpen = false,
                        errorMessage = "Прехвърлянето не бе прието от сървъра."
                    )
                } else {
                    // Only for a created handoff: pause and mark it as sent.
                    controller.pause()
                    _state.value = _state.value.copy(devicePickerOpen = false, handoffSentId = id)
                }
            } catch (e: Exception) {
                // Any failure: no pause, local playback continues.
                _state.value = _state.value.copy(
                    devicePickerOpen = false,
                    errorMessage = "Грешка при прехвърлянето."
                )
            }
        }
    }

    fun undoHandoff() {
        val id = _state.value.handoffSentId ?: return
        viewModelScope.launch {
            // Any exception counts as a failed cancel; handoffSentId is cleared either way.
            val ok = try { repository.cancelHandoff(id) } catch (e: Exception) { false }
            _state.value = _state.value.copy(
                handoffSentId = null,
                errorMessage = if (!ok) "Другото устройство вече пое слушането." else null
            )
            if (ok) controller.play() // handoff cancelled → resume local playback
        }
    }

    /**
     * Only clears the marker: nothing is cancelled on the server and local playback is not
     * resumed.
     */
    fun clearHandoffSent() { _state.value = _state.value.copy(handoffSentId = null) }
}
