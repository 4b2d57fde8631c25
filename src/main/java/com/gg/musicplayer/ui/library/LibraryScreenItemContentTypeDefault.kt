package com.gg.musicplayer.ui.library

// Default content type: null for every item.
internal object LibraryScreenItemContentTypeDefault : (Any?) -> Nothing? {
    /**
     * The item is ignored; the Nothing? return type permits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
