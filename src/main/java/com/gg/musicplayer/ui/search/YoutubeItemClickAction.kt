/*
 * Calling it passes the stored YtItem to onConvert as a no-argument callback.
 */
package com.gg.musicplayer.ui.search

import com.gg.musicplayer.data.network.YtItem

private class YoutubeItemClickAction(
    private val onConvert: (YtItem) -> Unit,
    private val item: YtItem,
) : () -> Unit {
    override fun invoke() {
        onConvert(item)
    }
}
