/*
 * Turns a list index into the content type the given function derives from that playlist.
 */
package com.gg.musicplayer.ui.library

import com.gg.musicplayer.data.model.PlayListInfo

internal class LibraryScreenItemContentType(
    private val contentType: (PlayListInfo) -> Any?,
    private val items: List<PlayListInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
