/*
 * Maps an index to the key of the search result at that position in items.
 */
package com.gg.musicplayer.ui.search

import com.gg.musicplayer.data.model.SearchResult

internal class SearchResultsKey(
    private val key: (SearchResult) -> Any,
    private val items: List<SearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
