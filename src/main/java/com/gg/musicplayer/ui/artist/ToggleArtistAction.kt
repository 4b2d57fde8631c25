/*
 * Toggles one artist in the shared selection. It is removed if an entry with the same id exists,
 * and appended otherwise.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.gg.musicplayer.data.network.ArtistDto

internal class ToggleArtistAction(
    private val artist: ArtistDto,
    private val selected: SnapshotStateList<ArtistDto>
) : (() -> Unit) {
    override fun invoke() {
        // Matched by id, as in the dialog's own toggle.
        val index = selected.indexOfFirst { it.id == artist.id }
        // Only the first entry with a matching id is removed.
        if (index >= 0) selected.removeAt(index) else selected.add(artist)
    }
}
