package com.gg.musicplayer.ui.search

import com.gg.musicplayer.data.network.YtItem

/** Maps a lazy-list index to the content type of the YouTube result at that position. */
class YoutubeFallbackContentType(
    private val contentType: (YtItem) -> Any?,
    private val items: List<YtItem>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
