/*
 * Draws the playlist row at an index of a lazy list, marking it active when its id matches the
 * player state's active playlist id, and turns each row action into a write to a shared state
 * holder or a view model call.
 */
package com.gg.musicplayer.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.ui.player.PlayerUiState
import com.gg.musicplayer.ui.player.PlayerViewModel

internal class LibraryScreenItemContent(
    private val items: List<PlayListInfo>,
    private val state: State<PlayerUiState>,
    private val viewModel: PlayerViewModel,
    private val openQueue: MutableState<Boolean>,
    private val browseTarget: MutableState<PlayListInfo?>,
    private val renameTarget: MutableState<PlayListInfo?>,
    private val clearPlaylistTarget: MutableState<PlayListInfo?>,
    private val deletePlaylistTarget: MutableState<PlayListInfo?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading state.value here, during composition, lets the row recompose when the active
        // playlist id changes.
        PlaylistRow(
            playlist = item,
            isActive = item.id == state.value.activePlaylistId,
            onPlay = {
                if (item.id != state.value.activePlaylistId) {
                    browseTarget.value = item
                } else {
                    openQueue.value = true
                }
            },
            onRename = { renameTarget.value = item },
            onShare = { viewModel.sharePlaylist(item.id) },
            onClear = { clearPlaylistTarget.value = item },
            onDelete = { deletePlaylistTarget.value = item },
        )
    }
}
