/*
 * Draws the YouTube fallback row at a list index, pairing the item with its conversion state by
 * video id and a click that converts it.
 */
package com.gg.musicplayer.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.gg.musicplayer.data.network.YtItem
import com.gg.musicplayer.ui.player.YtConversion

/** Renders one YouTube fallback result row, showing its conversion state if any. */
class YoutubeFallbackItemContent(
    private val items: List<YtItem>,
    private val conversions: Map<String, YtConversion?>,
    private val onConvert: (YtItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on onConvert and item, so the row keeps one click lambda across recompositions.
        val onClick = remember(onConvert, item) {
            { onConvert(item) }
        }
        // A missing id and a stored null both give no conversion.
        YoutubeResultRow(item, conversions[item.video_id], onClick)
    }
}
