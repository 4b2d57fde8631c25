/*
 * Maps a list index to the key of its item.
 */
package com.gg.musicplayer.ui.artist

class ArtistTracksItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
