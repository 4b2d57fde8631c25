/*
 * Resolves each media item through resolveItem, dropping any that resolve to null.
 */
package com.gg.musicplayer.playback

import androidx.media3.common.MediaItem

internal fun AutoLibrarySessionCallback.resolveMediaItems(mediaItems: List<MediaItem>): List<MediaItem> {
    return mediaItems.mapNotNull { resolveItem(it) }
}
