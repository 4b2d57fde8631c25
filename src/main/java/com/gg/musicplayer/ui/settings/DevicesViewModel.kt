/*
 * Keeps one DevicesUiState in a StateFlow and changes it by copying, so each action touches only
 * its own fields. Rename and remote logout each report their outcome in message and then reload
 * the list through refresh, whether or not they succeeded.
 */
package com.gg.musicplayer.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The account's devices for [DevicesScreen]: loaded on creation, renamed and logged out remotely. */
class DevicesViewModel(private val repository: MusicRepository) : ViewModel() {

    private val _state = MutableStateFlow(DevicesUiState())
    val state: StateFlow<DevicesUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // loading is set and the old error cleared before the coroutine starts, so the spinner
        // shows at once; the device list stays as it was until the reply.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { repository.devices() }
                .onSuccess { _state.value = _state.value.copy(loading = false, devices = it) }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, error = e.message ?: "Грешка при зареждането.")
                }
        }
    }

    fun rename(deviceId: String, name: String) {
        viewModelScope.launch {
            runCatching { repository.renameDevice(deviceId, name) }
                .onSuccess { _state.value = _state.value.copy(message = "Името е запазено.") }
                .onFailure { e -> _state.value = _state.value.copy(message = e.message ?: "Грешка при преименуването.") }
            // Refresh runs after either outcome, so the list shows the server's current names even
            // after a failed rename.
            refresh()
        }
    }

    fun remoteLogout(deviceId: String) {
        viewModelScope.launch {
            // A thrown error counts the same as a false answer: both give the "not logged out"
            // message.
            val ok = runCatching { repository.logoutDevice(deviceId) }.getOrDefault(false)
            _state.value = _state.value.copy(
                message = if (ok) "Устройството е отключено." else "Устройството не беше отключено."
            )
            refresh()
        }
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }
}
