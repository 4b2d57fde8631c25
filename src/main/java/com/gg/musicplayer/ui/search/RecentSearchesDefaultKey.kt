package com.gg.musicplayer.ui.search

/**
 * Always returns null whatever the item, so no custom key is given.
 */
internal object RecentSearchesDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
