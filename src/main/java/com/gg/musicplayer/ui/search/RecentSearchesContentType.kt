/*
 * Maps an index to contentType of the term at that position; out-of-range indexes throw.
 */
package com.gg.musicplayer.ui.search

internal class RecentSearchesContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
