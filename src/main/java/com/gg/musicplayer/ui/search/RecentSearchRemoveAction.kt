/*
 * Calling it hands the stored term to onItemRemove as a no-argument callback.
 */
package com.gg.musicplayer.ui.search

private class RecentSearchRemoveAction(
    private val onItemRemove: (String) -> Unit,
    private val term: String,
) : () -> Unit {
    override fun invoke() {
        onItemRemove(term)
    }
}
