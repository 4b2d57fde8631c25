/*
 * Maps an index to contentType of the search result there; out-of-range indexes throw.
 */
package com.gg.musicplayer.ui.search

import com.gg.musicplayer.data.model.SearchResult

internal class SearchResultsContentType(
    private val contentType: (SearchResult) -> Any?,
    private val items: List<SearchResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
