/*
 * Resolves each requested media item through the callback, drops any item it resolves to null, and
 * keeps input order.
 */
package com.gg.musicplayer.playback

import androidx.media3.common.MediaItem

class ResolveMediaItems(
    private val items: List<MediaItem>,
    private val callback: AutoLibrarySessionCallback,
) {
    operator fun invoke(): List<MediaItem> = items
        .mapNotNull { item -> callback.resolveItem(item) }
}
