/*
 * Closed set of search states: idle, loading, YtItem results, or an error message.
 */
package com.gg.musicplayer.ui.search

import com.gg.musicplayer.data.network.YtItem

sealed interface YtSearchState {
    data object Idle : YtSearchState
    data object Loading : YtSearchState
    data class Results(val items: List<YtItem>) : YtSearchState
    data class Error(val message: String) : YtSearchState
}
