package com.gg.musicplayer.ui.search

/**
 * Always returns null whatever the item, so all items share one content type.
 */
internal object RecentSearchesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
