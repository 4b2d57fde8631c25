/*
 * Turns a list index into the key the given function derives from that playlist.
 */
package com.gg.musicplayer.ui.library

import com.gg.musicplayer.data.model.PlayListInfo

internal class LibraryScreenItemKey(
    private val key: (PlayListInfo) -> Any,
    private val items: List<PlayListInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
