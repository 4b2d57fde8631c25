/*
 * Snapshot of the home screen's loading flag and two result rails; its defaults mean loading with
 * both rails empty.
 */
package com.gg.musicplayer.ui.home

import com.gg.musicplayer.data.model.SearchResult

data class HomeUiState(
    val loading: Boolean = true,
    val quickDial: List<SearchResult> = emptyList(),
    val quickPicks: List<SearchResult> = emptyList(),
)
