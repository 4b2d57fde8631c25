package com.gg.musicplayer.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Two home rails:
 *  - Бързо набиране: 24 songs, taken from [GuestPrefs.quickDial] when guest
 *    prefs are available, otherwise from the repository's quick pick.
 *  - Препоръчани: up to 20 unique random tracks from the repository.
 */
class HomeViewModel(
    private val repository: MusicRepository,
    private val guestPrefs: GuestPrefs? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // copy keeps the previous rails visible while a reload runs.
            _state.value = _state.value.copy(loading = true)

            // Бързо набиране: guest prefs first, repository as fallback.
            val quickDial = guestPrefs?.quickDial(QUICK_DIAL_TOTAL)
                ?: try {
                    repository.quickPick(QUICK_DIAL_TOTAL).take(QUICK_DIAL_TOTAL)
                } catch (e: Exception) {
                    emptyList()
                }

            // Препоръчани: keep requesting random tracks until there are 20
            // unique ones or a batch brings nothing new.
            val quickPicks = mutableListOf<SearchResult>()
            // An exception keeps whatever tracks were collected before it.
            try {
                while (quickPicks.size < QUICK_PICKS_TOTAL) {
                    val need = QUICK_PICKS_TOTAL - quickPicks.size
                    val batch = repository.randomTrack(
                        quickPicks.map { it.id },
                        need,
                    ).filter { candidate -> quickPicks.none { it.id == candidate.id } }
                    // An empty batch means nothing new came back; stopping here keeps the loop
                    // from running forever.
                    if (batch.isEmpty()) break
                    quickPicks += batch
                }
            } catch (e: Exception) {
            }
            _state.value = HomeUiState(
                loading = false,
                quickDial = quickDial,
                quickPicks = quickPicks.take(QUICK_PICKS_TOTAL),
            )
        }
    }

    companion object {
        const val QUICK_DIAL_TOTAL = 24
        const val QUICK_PICKS_TOTAL = 20

        /**
         * 24 / 12 gives 2 pages of quick dial, and 20 / 5 gives 4 pages of picks.
         */
        const val QUICK_DIAL_PAGE_SIZE = 12
        const val QUICK_PICKS_PAGE_SIZE = 5
    }
}
