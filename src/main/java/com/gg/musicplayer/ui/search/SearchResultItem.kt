/*
 * Renders the search result at a given index as a SearchResultRow whose click action is a
 * SearchResultClickAction. The action is remembered with the view model, callback and result as
 * keys, so recompositions reuse one instance until any of the three changes, and the row keeps a
 * stable onClick.
 */
package com.gg.musicplayer.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.gg.musicplayer.data.model.SearchResult

internal class SearchResultItem(
    private val items: List<SearchResult>,
    private val viewModel: SearchViewModel,
    private val onTrackSelected: (SearchResult) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val result = items[index]
        SearchResultRow(
            result = result,
            onClick =
                remember(viewModel, onTrackSelected, result) {
                    SearchResultClickAction(
                        viewModel = viewModel,
                        onTrackSelected = onTrackSelected,
                        result = result,
                    )
                },
        )
    }
}
