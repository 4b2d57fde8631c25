/*
 * Maps an index to the key computed from the YtItem at that position.
 */
package com.gg.musicplayer.ui.search

import com.gg.musicplayer.data.network.YtItem

internal class YoutubeFallbackKey(
    private val key: (YtItem) -> Any,
    private val items: List<YtItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
