/*
 * Wraps the artist toggle as a (Boolean) -> Unit callback.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.gg.musicplayer.data.network.ArtistDto

internal class ToggleArtistOnChange(
    private val artist: ArtistDto,
    private val selected: SnapshotStateList<ArtistDto>
) : ((Boolean) -> Unit) {
    override fun invoke(checked: Boolean) {
        // The checked value is ignored, so each call flips membership.
        ToggleArtistAction(artist, selected)()
    }
}
