/*
 * Maps a list index to the content type of the item there.
 */
package com.gg.musicplayer.ui.artist

class ArtistTracksItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
