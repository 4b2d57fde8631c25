package com.gg.musicplayer.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.network.Mp3JobResponse
import com.gg.musicplayer.data.repository.MusicRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel : ViewModel() {

    val repository = MusicRepository()
    private val _state = MutableStateFlow(PlayerUiState())
    private fun onMp3Done(result: Mp3JobResponse) {
        val title = result.song?.title ?: "Песента"
        val listName = result.defaultListName ?: "Default"
        _state.value = _state.value.copy(
            isConvertingMp3 = false,
            mp3JobIndeterminate = false,
            mp3JobProgress = 100,
            mp3JobStage = null,
            message = if (result.playlistFull) {
                "„$title“ е готова, но „$listName“ е пълен — не е добавена автоматично."
            } else {
                "„$title“ е добавена в „$listName“."
            },
        )
        // A full playlist got no new song, so there is nothing to reload.
        if (result.playlistFull) return
        viewModelScope.launch {
            reloadPlaylistsSafely()
            // A null active playlist never matches, so only a visible default list is refreshed.
            if (_state.value.activePlaylistId != null && _state.value.activePlaylistId == result.defaultListId) {
                refreshFromServer()
            }
        }
    }

    fun onSessionInvalid() {
        handleSessionFailure()
    }

    /**
     * Convierte un video de YouTube a mp3 en el backend y consulta el estado del trabajo
     * hasta que termina o falla.
     */
    fun convertAndPlayFromYoutube(videoId: String, url: String) {
        // At most one running conversion per videoId; a second tap while it runs is ignored.
        if (_state.value.ytConversions[videoId]?.running == true) return
        updateYtConversion(videoId, YtConversion(stage = "Изпращане към конвертора…"))
        viewModelScope.launch {
            try {
                // A network error on the first request fails at once, unlike polling, because no
                // job id exists yet.
                val started = try {
                    repository.startMp3Conversion(url)
                } catch (e: IOException) {
                    failYtConversion(videoId, "Няма връзка със сървъра.")
                    return@launch
                }
                if (started.code == 401) {
                    handleSessionFailure()
                    return@launch
                }
                if (started.code == 429) {
                    failYtConversion(videoId, "Твърде много заявки. Опитайте пак след малко.")
                    return@launch
                }
                val first = started.body
                if (first == null || !first.success) {
                    failYtConversion(
                        videoId,
                        first?.error ?: "Грешка ${started.code}",
                    )
                    return@launch
                }
                // El backend puede responder "done" desde la primera llamada.
                if (first.status == "done") {
                    onYtConversionDone(videoId, first)
                    return@launch
                }
                val jobId = first.job_id
                if (jobId == null) {
                    failYtConversion(videoId, "Конверторът не върна номер на задача.")
                    return@launch
                }
                updateYtConversion(videoId, YtConversion(progress = first.progress, stage = ytStageText(first)))
                var delayMs = 2_500L
                while (true) {
                    delay(delayMs)
                    val polled = try {
                        repository.mp3ConversionStatus(jobId)
                    } catch (e: IOException) {
                        // el backend seguirá trabajando; no avisamos por cada error transitorio
                        delayMs = 4_000L
                        continue
                    }
                    // Any answer from the server, even an empty one, brings the wait back to 2.5
                    // s.
                    delayMs = 2_500L
                    if (polled.code == 401) {
                        handleSessionFailure()
                        return@launch
                    }
                    // With no body, polling continues at the normal interval.
                    val result = polled.body ?: continue
                    when {
                        // This order means "done" without success lands in the error branch below,
                        // never in the done handler.
                        result.status == "done" && result.success -> {
                            onYtConversionDone(videoId, result)
                            return@launch
                        }
                        result.status == "error" || !result.success -> {
                            failYtConversion(
                                videoId,
                                result.error ?: "Възникна грешка при конвертирането.",
                            )
                            return@launch
                        }
                        else -> {
                            updateYtConversion(videoId, YtConversion(progress = result.progress, stage = ytStageText(result)))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // La cancelación se propaga sin marcar la conversión como fallida.
                throw e
            } catch (e: Exception) {
                // Uses the exception class name when the message is null.
                failYtConversion(videoId, "Грешка при конвертирането: ${e.message ?: e::class.simpleName}")
            }
        }
    }

    private fun ytStageText(result: Mp3JobResponse): String =
        when {
            // "queued" shows the same text as the initial request stage.
            result.status == "queued" -> "Изпращане към конвертора…"
            else -> result.stage
        }

    /**
     * Passing null removes the entry for videoId; otherwise it is replaced.
     */
    private fun updateYtConversion(videoId: String, conversion: YtConversion?) {
        val current = _state.value.ytConversions
        _state.value = _state.value.copy(
            ytConversions = if (conversion == null) current - videoId else current + (videoId to conversion),
        )
    }

}
