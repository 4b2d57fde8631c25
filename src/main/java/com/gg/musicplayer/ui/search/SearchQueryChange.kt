/*
 * Wraps the view model as a String callback, forwarding every new query unchanged.
 */
package com.gg.musicplayer.ui.search

// Bound reference to SearchViewModel::onQueryChange.
internal class SearchQueryChange(
    private val viewModel: SearchViewModel,
) : (String) -> Unit {
    override fun invoke(newQuery: String) {
        viewModel.onQueryChange(newQuery)
    }
}
