/*
 * Turns a list index into the content type the given function derives from that track.
 */
package com.gg.musicplayer.ui.library

import com.gg.musicplayer.data.model.Track

internal class PlaylistBrowseItemContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
