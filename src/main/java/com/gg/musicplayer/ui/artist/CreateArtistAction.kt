/*
 * Creates an artist through the repository, adds it to the shared selection, closes the create
 * dialog, clears the query and calls onSaved. Any exception sets a fixed error message and still
 * closes the dialog.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.gg.musicplayer.data.network.ArtistDto
import com.gg.musicplayer.data.repository.MusicRepository

internal class CreateArtistAction(
    private val repository: MusicRepository,
    private val name: String,
    private val alias: String,
    private val genre: String,
    private val trackId: Int,
    private val onSaved: () -> Unit,
    private val selected: SnapshotStateList<ArtistDto>,
    private val showCreateState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val errorState: MutableState<String>
) {
    /**
     * Must be called from a coroutine. A null result from createArtist is not treated as a
     * failure: the dialog still closes and onSaved still runs.
     */
    suspend operator fun invoke() {
        try {
            val created = repository.createArtist(
                name,
                alias,
                genre,
                trackId
            )
            // An id already in the selection adds nothing. The dialog still
            // closes and onSaved still runs.
            if (created != null && selected.none { it.id == created.id }) {
                selected.add(created)
            }
            showCreateState.value = false
            queryState.value = ""
            onSaved()
        } catch (_: Exception) {
            errorState.value = "Грешка при създаване на изпълнителя."
            showCreateState.value = false
        }
    }
}
