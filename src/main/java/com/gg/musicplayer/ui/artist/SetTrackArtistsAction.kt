/*
 * Saves the ids of the current selection as the track's artists, then calls onSaved and onDismiss.
 * A failure sets an error message instead.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.gg.musicplayer.data.network.ArtistDto
import com.gg.musicplayer.data.repository.MusicRepository

internal class SetTrackArtistsAction(
    private val repository: MusicRepository,
    private val trackId: Int,
    private val selected: SnapshotStateList<ArtistDto>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String>,
    private val savingState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // Ids are sent in selection order, and an empty selection sends an empty list.
            repository.setTrackArtists(trackId, selected.map { it.id })
            onSaved()
            onDismiss()
        } catch (_: Exception) {
            errorState.value = "Грешка при запис."
        } finally {
            savingState.value = false
        }
    }
}
