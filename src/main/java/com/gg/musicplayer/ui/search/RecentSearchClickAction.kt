/*
 * Calling it hands the stored term to onItemClick as a no-argument callback.
 */
package com.gg.musicplayer.ui.search

private class RecentSearchClickAction(
    private val onItemClick: (String) -> Unit,
    private val term: String,
) : () -> Unit {
    override fun invoke() {
        onItemClick(term)
    }
}
