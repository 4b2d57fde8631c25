/*
 * When invoked, it records the view model's current query first, then hands the stored result to
 * onTrackSelected.
 */
package com.gg.musicplayer.ui.search

import com.gg.musicplayer.data.model.SearchResult

internal class SearchResultClickAction(
    private val viewModel: SearchViewModel,
    private val onTrackSelected: (SearchResult) -> Unit,
    private val result: SearchResult,
) : () -> Unit {
    override fun invoke() {
        viewModel.recordCurrentQuery()
        onTrackSelected(result)
    }
}
