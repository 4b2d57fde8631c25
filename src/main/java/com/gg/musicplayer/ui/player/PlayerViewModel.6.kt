package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackPolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(val repository: MusicRepository) : ViewModel() {

    private val _state = MutableStateFlow(PlayerUiState())

    private val dismissedHandoffIds: MutableSet<Int> = mutableSetOf()

    fun acceptIncomingHandoff() {
        val handoff = _state.value.incomingHandoff ?: return
        viewModelScope.launch {
            try {
                // The server must confirm the claim before anything is applied. If the claim is
                // refused, the prompt is only cleared and local settings stay unchanged.
                val claimed = repository.claimHandoff(handoff.id)
                if (!claimed) {
                    _state.value = _state.value.copy(incomingHandoff = null)
                    return@launch
                }
                handoff.shuffle?.let { mode ->
                    _state.value = _state.value.copy(randomMode = mode)
                    PlaybackPolicy.setShuffle(mode)
                }
                handoff.endBehavior?.let { b ->
                    _state.value = _state.value.copy(endAction = b)
                    PlaybackPolicy.setEndBehavior(b)
                }
                handoff.discoverMode?.let { dm ->
                    if (dm in setOf("similar", "random", "next", "prev", "cycle")) {
                        _state.value = _state.value.copy(discoverMode = dm)
                        PlaybackPolicy.setDiscoverMode(dm)
                    }
                }
                handoff.continueOtherList?.let { c ->
                    _state.value = _state.value.copy(continueOtherList = c)
                    PlaybackPolicy.setContinueOtherList(c)
                }
                // This runs after every setting from the handoff is copied into the state and into
                // PlaybackPolicy, so the effective shuffle is worked out from the updated values.
                applyEffectiveShuffle()
                handoff.playlistId?.let { plId ->
                    if (plId != _state.value.activePlaylistId) {
                        repository.switchPlaylist(plId)
                    }
                }
                _state.value = _state.value.copy(incomingHandoff = null)
                // The position comes in seconds and is passed in milliseconds, e.g. 12.5 becomes
                // 12500. A missing position starts from 0.
                refreshFromServer(handoff.trackId, ((handoff.position ?: 0.0) * 1000).toLong())
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    serverError = "Грешка при поемане на слушането.",
                    incomingHandoff = null,
                )
            }
        }
    }

    fun dismissIncomingHandoff() {
        _state.value.incomingHandoff?.let { dismissedHandoffIds.add(it.id) }
        _state.value = _state.value.copy(incomingHandoff = null)
    }

    fun openMp3Dialog() {
        _state.value = _state.value.copy(mp3DialogOpen = true, mp3Error = null)
    }

    fun closeMp3Dialog() {
        _state.value = _state.value.copy(mp3DialogOpen = false)
    }

    // Стартира конвертирането на линк към MP3.
    fun convertMp3(url: String) {
        val u = url.trim()
        // Blank links are ignored, and so is a second call while a conversion is running.
        if (u.isBlank() || _state.value.mp3Converting) return
        _state.value = _state.value.copy(
            mp3Converting = true,
            mp3Progress = 0,
            mp3Stage = "Стартиране…",
            mp3Error = null,
        )
        viewModelScope.launch {
            try {
                val result = repository.convertMp3(u)
                // A "done" status counts as finished even when success is false.
                if (!result.success && result.status != "done") {
                    _state.value = _state.value.copy(
                        mp3Converting = false,
                        mp3Error = result.error ?: "Неуспешно стартиране на конвертирането.",
                    )
                    return@launch
                }
                if (result.status == "done") {
                    onMp3Done(result)
                    return@launch
                }
                val jobId = result.job_id
                if (jobId == null) {
                    _state.value = _state.value.copy(
                        mp3Converting = false,
                        mp3Error = "Сървърът не върна job id.",
                    )
                    return@launch
                }
                // Polling runs in viewModelScope, so it stops when the ViewModel is cleared.
                pollMp3(jobId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    mp3Converting = false,
                    mp3Error = "Грешка при конвертирането: ${e.message ?: e::class.simpleName}",
                )
            }
        }
    }

    // Проверява статуса на задачата на всеки 2.5 s, докато приключи или се провали;
    // грешките при заявката за статус се пропускат и проверката се повтаря.
    private suspend fun pollMp3(jobId: String) {
        while (true) {
            delay(2500)
            val s = try {
                repository.mp3Status(jobId)
            } catch (_: Exception) {
                continue
            }
            _state.value = _state.value.copy(
                mp3Progress = s.progress,
                mp3Stage = s.stage,
            )
            // Any status other than "done" or "error" keeps the loop polling.
            when (s.status) {
                "done" -> {
                    onMp3Done(s)
                    return
                }
                "error" -> {
                    _state.value = _state.value.copy(
                        mp3Converting = false,
                        mp3Error = s.error ?: "Конвертирането се провали.",
                    )
                    return
                }
            }
        }
    }

}
