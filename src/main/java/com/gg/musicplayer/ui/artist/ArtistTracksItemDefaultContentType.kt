package com.gg.musicplayer.ui.artist

// Default content type for track items: no item has one.
object ArtistTracksItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
