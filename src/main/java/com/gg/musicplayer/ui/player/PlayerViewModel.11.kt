package com.gg.musicplayer.ui.player

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class PlayerViewModel(
    application: Application
) : ViewModel() {

    val repository: MusicRepository =
        AppGraph.provideRepository(application.applicationContext)

    private val _state = MutableStateFlow(PlayerUiState())

    fun addTrackToPlaylist(trackId: Int, listId: Int) {
        viewModelScope.launch {
            try {
                val response = repository.addToActivePlaylist(listId, trackId)
                // Falls back to a generic word when the list is not among the loaded playlists.
                val listTitle = _state.value.playlists.firstOrNull { it.id == listId }?.title ?: "листа"

                val msg = when {
                    // The order matters: a full playlist wins over the already and success flags.
                    // When the response has no max, the limit held in state is shown.
                    response.playlistFull ->
                        "„$listTitle“ достигна максималния брой песни (${response.max ?: _state.value.playlistMaxTracks})."
                    response.already ->
                        "Песента вече е в „$listTitle“."
                    response.success ->
                        "Добавена в „$listTitle“."
                    else ->
                        "Грешка при добавяне в листа."
                }

                _state.value = _state.value.copy(
                    errorMessage = msg
                )

                // Only a successful addition triggers a reload; a full list or a duplicate does
                // not.
                if (response.success) {
                    reloadPlaylistsSafely()
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    errorMessage = "Грешка при добавяне в листа."
                )
            }
        }
    }

    fun shareTrack(trackId: Int) {
        viewModelScope.launch {
            try {
                val res = repository.shareTrack(trackId)
                val url = res.url
                // A null or blank URL counts as failure, and any earlier shareUrl is kept.
                if (!url.isNullOrBlank()) {
                    _state.value = _state.value.copy(
                        shareUrl = url,
                        shareTitle = "Сподели песента",
                        shareMessage = null
                    )
                } else {
                    _state.value = _state.value.copy(errorMessage = "Неуспешно създаване на линк.")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    errorMessage = "Грешка при споделяне."
                )
            }
        }
    }

    fun sharePlaylist(listId: Int) {
        // The title is read before the coroutine starts, so the share message uses the list title
        // loaded at call time, or null if the list is not in state.
        val title = _state.value.playlists.firstOrNull { it.id == listId }?.title
        viewModelScope.launch {
            // HttpException must stay caught before the general Exception handler, or the
            // status-specific messages would never be shown.
            try {
                val res = repository.sharePlaylist(listId)
                val url = res.url
                if (!url.isNullOrBlank()) {
                    _state.value = _state.value.copy(
                        shareUrl = url,
                        shareTitle = "Сподели списъка",
                        shareMessage = title
                    )
                } else {
                    _state.value = _state.value.copy(errorMessage = "Неуспешно създаване на линк.")
                }
            } catch (e: HttpException) {
                val msg = when (e.code()) {
                    403 -> "Този списък не може да се споделя."
                    503 -> "Споделянето на списъци не е налично в момента."
                    else -> "Грешка при споделяне на списъка."
                }
                _state.value = _state.value.copy(errorMessage = msg)
            } catch (e: Exception) {
                _state.value = _state.value.copy(errorMessage = "Грешка при споделяне на списъка.")
            }
        }
    }

    /**
     * Only shareUrl is cleared; shareTitle and shareMessage keep their last values.
     */
    fun consumeShareUrl() {
        _state.value = _state.value.copy(shareUrl = null)
    }

}
