/*
 * Maps an index to the key computed from the term at that position.
 */
package com.gg.musicplayer.ui.search

internal class RecentSearchesKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
