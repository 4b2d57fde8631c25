/*
 * Turns a list index into the key the given function derives from that track.
 */
package com.gg.musicplayer.ui.library

import com.gg.musicplayer.data.model.Track

internal class PlaylistBrowseItemKey(
    private val key: (Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
