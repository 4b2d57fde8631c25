/*
 * Shows the player's queue as a reorderable list with a top bar and per-track option menus, all
 * driven by the PlayerViewModel state flow. QueueScreen supplies the back handling, the title and
 * the device/queue menu, then hands the padded area to QueueContent. QueueContent draws rows from
 * the reorder state's own order rather than straight from the ViewModel list, so a drag can move
 * rows before the ViewModel confirms the move. A shared LazyListState is used by the list, the
 * per-frame auto-scroll during a drag and the effect that centers the current track through
 * centerOnItem.
 */
package com.gg.musicplayer.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.ui.common.TrackThumbnail

/**
 * Queue screen: wraps [QueueContent] in a Scaffold with a top bar and an
 * overflow menu for device and queue actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueScreen(
    viewModel: PlayerViewModel,
    onClose: () -> Unit,
    onTrackPicked: () -> Unit = {},
) {
    // System back does the same as the arrow button, so the caller's onClose is the only way this
    // screen closes.
    BackHandler(onBack = onClose)

    // When activePlaylistTitle is null, the title falls back to a count built from trackList.size.
    val state by viewModel.state.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        state.activePlaylistTitle ?: "${state.trackList.size} песни",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        // Each item first sets menuOpen to false and then calls the ViewModel, so
                        // the menu is already closing when the action runs.
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("Устройства") },
                                onClick = { menuOpen = false; viewModel.openDevicePicker() },
                                leadingIcon = { Icon(Icons.Default.Devices, contentDescription = null) },
                            )
                            DropdownMenuItem(
                                text = { Text("Синхронизирай") },
                                onClick = { menuOpen = false; viewModel.syncQueueWithActiveDevice() },
                                leadingIcon = { Icon(Icons.Default.Sync, contentDescription = null) },
                            )
                            DropdownMenuItem(
                                text = { Text("Изчисти") },
                                onClick = { menuOpen = false; viewModel.clearActiveQueue() },
                            )
                        }
                    }
                },
            )
        },
    ) { inner ->
        QueueContent(
            viewModel = viewModel,
            modifier = Modifier.padding(inner),
            onTrackPlayed = onTrackPicked,
        )
    }
}

/**
 * Content of the queue: the list of [TrackRow]s with drag-to-reorder,
 * centering on the current track and the add-to-playlist / delete / edit
 * dialogs. [contentPadding] is applied to the list.
 */
@Composable
fun QueueContent(
    viewModel: PlayerViewModel,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onTrackPlayed: () -> Unit = {},
) {
    // Collected again here, so QueueContent works on its own when it is placed outside
    // QueueScreen.
    val state by viewModel.state.collectAsState()
    // The list, the drag auto-scroll and the centering effect all read and scroll this one state
    // object.
    val listState = rememberLazyListState()

    // Non-null values open the add-to-playlist or delete dialog for that track, and each dialog
    // path sets its value back to null.
    var dialogTrack by remember { mutableStateOf<Track?>(null) }
    var deleteTrack by remember { mutableStateOf<Track?>(null) }
    // Set when a drag commits a move, so the next centering pass does not
    // yank the list while the current track stays the same.
    var skipNextCenterScroll by remember { mutableStateOf(false) }

    // Drag-to-reorder lives on the drag handle, so the rest of the row
    // still scrolls the list. The reorder state keeps a local order while
    // dragging and reports the move to the ViewModel.
    val reorder = remember(listState) {
        // Keyed on listState, so the same reorder state lives as long as the list state. The move
        // callback raises skipNextCenterScroll before calling moveTrack, so the flag is already
        // set when the resulting trackList change restarts the centering effect.
        QueueReorderState(listState) { trackId, toIndex ->
            skipNextCenterScroll = true
            viewModel.moveTrack(trackId, toIndex)
        }
    }
    // Called on every recomposition, so the reorder state always receives the latest trackList
    // from the ViewModel.
    reorder.sync(state.trackList)
    // Read into a local so it can key the effect below, which restarts whenever a drag begins or
    // ends.
    val draggingTrackId = reorder.draggingId

    // While a drag is active, scroll the list each frame toward the edge
    // the finger is near.
    LaunchedEffect(draggingTrackId) {
        // The effect also restarts when the drag ends and the key turns null, and then it does
        // nothing.
        if (reorder.draggingId == null) return@LaunchedEffect
        // Each pass scrolls by the current amount, and withFrameNanos suspends until the next
        // frame, so this runs at most once per frame. A key change cancels the loop.
        while (reorder.draggingId != null) {
            val px = reorder.autoScrollAmount()
            if (px != 0f) reorder.autoScroll(px)
            withFrameNanos { }
        }
    }

    var hasCenteredOnce by remember { mutableStateOf(false) }
    // Track the last centered track id (not the index) so a change is
    // detected even when the index stays the same.
    var lastCenteredId by remember { mutableStateOf<Int?>(null) }

    // Runs again whenever the current id or the list changes. A committed move changes trackList
    // and so triggers it even when the current track stays the same.
    LaunchedEffect(state.currentTrackId, state.trackList) {
        // The flag is spent on one pass. If the current id is unchanged, the pass returns early
        // and lastCenteredId is left as it was; a real track change still recenters.
        if (skipNextCenterScroll) {
            skipNextCenterScroll = false
            // Skip only when the id hasn't actually changed.
            if (state.currentTrackId == lastCenteredId) return@LaunchedEffect
        }
        // No current track or a track missing from the list means no scroll, and lastCenteredId is
        // not updated.
        val currentId = state.currentTrackId ?: return@LaunchedEffect
        val curIdx = state.trackList.indexOfFirst { it.id == currentId }
        if (curIdx < 0) return@LaunchedEffect

        // True for the very first id seen, and whenever playback moves to a different id, for
        // example from id 7 to id 9.
        val idChanged = lastCenteredId == null || currentId != lastCenteredId
        // Checked against the layout as it is when the effect runs. With the same id still on
        // screen and only the list changed, nothing scrolls.
        val isVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == curIdx }

        // The first successful pass jumps straight to the track. After that it animates only for a
        // new id or a current track scrolled out of view, for example after the user scrolled away
        // and the list changed.
        if (!hasCenteredOnce) {
            // First pass: snap without animation.
            centerOnItem(listState, curIdx, animate = false)
            hasCenteredOnce = true
        } else if (idChanged || !isVisible) {
            centerOnItem(listState, curIdx, animate = true)
        }
        // Stored even when no scroll happened, so the next pass compares against the track that
        // was current last time.
        lastCenteredId = currentId
    }

    when {
        // Loading takes precedence over an error, and an error over the list, so the list is shown
        // only when neither is set.
        state.loading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        state.error != null -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "Грешка: ${state.error}",
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
        else -> LazyColumn(
            state = listState,
            modifier = modifier.fillMaxSize(),
            contentPadding = contentPadding,
        ) {
            // Rows come from the reorder order and are keyed by id, so a row keeps its item state
            // while it moves; LazyColumn requires each key to be unique. A row click starts
            // playback first and then calls onTrackPlayed.
            items(reorder.order, key = { it.id }) { t ->
                TrackRow(
                    track = t,
                    isCurrent = t.id == state.currentTrackId,
                    isAdmin = state.isAdmin,
                    isGuest = state.isGuest,
                    onClick = {
                        viewModel.playTrack(t.id)
                        onTrackPlayed()
                    },
                    onRemove = { viewModel.removeTrack(t.id) },
                    onAddToOtherPlaylist = { dialogTrack = t },
                    onShare = { viewModel.shareTrack(t.id) },
                    onEdit = { viewModel.requestEditTrack(t.id) },
                    onDelete = { deleteTrack = t },
                    onDragStart = { reorder.start(t.id) },
                    onDrag = { dyPx -> reorder.drag(dyPx) },
                    onDragEnd = { reorder.end() },
                    onDragCancel = { reorder.cancel() },
                )
            }
        }
    }

    // The active playlist is filtered out, so the dialog offers only the other playlists.
    dialogTrack?.let { target ->
        val otherPlaylists = state.playlists.filter { it.id != state.activePlaylistId }
        AddToPlaylistDialog(
            track = target,
            playlists = otherPlaylists,
            onPick = { playlistId ->
                viewModel.addTrackToPlaylist(target.id, playlistId)
                dialogTrack = null
            },
            onDismiss = { dialogTrack = null },
        )
    }
    deleteTrack?.let { target ->
        DeleteTrackDialog(
            track = target,
            onConfirm = {
                viewModel.deleteTrackFromSystem(target.id)
                deleteTrack = null
            },
            onDismiss = { deleteTrack = null },
        )
    }
    // Unlike the other two dialogs, this one is opened and closed by the ViewModel's editTrack.
    // Saving passes the fields to the ViewModel and leaves closing the dialog to the state it
    // emits.
    state.editTrack?.let { target ->
        EditTrackDialog(
            track = target,
            onSave = { title: String, artist: String, genre: String, tags: String, duration: Double? ->
                viewModel.saveTrackEdits(target.id, title, artist, genre, tags, duration)
            },
            onDismiss = { viewModel.dismissEditTrack() },
        )
    }
}

/**
 * Draws one queue entry: the thumbnail, the title and artist, a drag handle and an options menu.
 * The current track gets the primary-container colors, and the menu entries depend on isGuest and
 * isAdmin. Drag events arrive through the rememberUpdatedState wrappers, so the pointer block
 * keyed on track.id calls the latest lambdas without restarting the gesture.
 */
@Composable
private fun TrackRow(
    modifier: Modifier = Modifier,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
    track: Track,
    isCurrent: Boolean,
    isAdmin: Boolean,
    isGuest: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onAddToOtherPlaylist: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val bg = if (isCurrent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.background
    val fg = if (isCurrent) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onBackground
    var menuOpen by remember { mutableStateOf(false) }
    // Latest callbacks, so the pointerInput block keyed on the track id
    // never calls stale ones.
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    val currentOnDragCancel by rememberUpdatedState(onDragCancel)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .clickable { onClick() }
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        TrackThumbnail(track.id, track.artwork, isCurrent = isCurrent)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Falls back from title to fullTitle and then to a fixed placeholder, so the first
            // line is never empty.
            Text(
                text = track.title ?: track.fullTitle ?: "Без заглавие",
                color = fg,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null artist becomes an empty string, so the second line is still laid out and rows
            // keep the same shape.
            Text(
                text = track.artist ?: "",
                color = fg.copy(alpha = 0.75f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Small drag handle. Hidden for guests. Pointer events are only
        // claimed on this icon; the rest of the row still scrolls the list.
        if (!isGuest) {
            Icon(
                imageVector = Icons.Filled.DragHandle,
                contentDescription = "Премести",
                tint = fg.copy(alpha = 0.6f),
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .pointerInput(track.id) {
                        // Each change is consumed so the list does not scroll with the finger as
                        // well. Only the vertical part of the drag is passed on, because
                        // reordering is one-dimensional.
                        detectDragGestures(
                            onDragStart = { currentOnDragStart() },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                currentOnDrag(dragAmount.y)
                            },
                            onDragEnd = { currentOnDragEnd() },
                            onDragCancel = { currentOnDragCancel() },
                        )
                    },
            )
        }
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "Опции за песента",
                    tint = fg.copy(alpha = 0.7f),
                )
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                // The remove entry is always shown, while its label changes for guests.
                DropdownMenuItem(
                    text = { Text(if (isGuest) "Премахни от списъка" else "Премахни от този лист") },
                    onClick = { menuOpen = false; onRemove() },
                    leadingIcon = { Icon(Icons.Default.RemoveCircleOutline, contentDescription = null) },
                )
                // Guests get only the remove entry; this entry and the share entry are hidden from
                // them.
                if (!isGuest) {
                    DropdownMenuItem(
                        text = { Text("Добави в друг лист") },
                        onClick = { menuOpen = false; onAddToOtherPlaylist() },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = null) },
                    )
                }
                if (!isGuest) {
                    DropdownMenuItem(
                        text = { Text("Сподели се") },
                        onClick = { menuOpen = false; onShare() },
                        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                    )
                }
                // Edit and delete need both the admin flag and a non-guest session, and a divider
                // sets them apart from the common actions.
                if (isAdmin && !isGuest) {
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text("Редактирай") },
                        onClick = { menuOpen = false; onEdit() },
                        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    )
                    DropdownMenuItem(
                        text = { Text("Изтрий") },
                        onClick = { menuOpen = false; onDelete() },
                        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                    )
                }
            }
        }
    }
}

/**
 * Scrolls [state] to [index], then shifts the list so the item's center sits
 * in the middle of the viewport.
 */
private suspend fun centerOnItem(state: LazyListState, index: Int, animate: Boolean) {
    // Scrolling to the item first places it at the start of the viewport, so the item is laid out
    // and its offset can be measured.
    if (animate) state.animateScrollToItem(index) else state.scrollToItem(index)
    val layoutInfo = state.layoutInfo
    // If the item is still not among the visible items, the list is left where the first scroll
    // put it.
    val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
    val viewportSize = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    val itemCenter = info.offset + info.size / 2
    // Example: a 1000 px viewport with the item at offset 0 and size 120 gives a center of 60, so
    // the delta is 60 - 500 = -440 and the list scrolls back by 440 px. Near the top of the list
    // there is nothing to scroll back into, so the item stays close to the top.
    val delta = (itemCenter - viewportSize / 2).toFloat()
    // Skips a second scroll when the item is already centered.
    if (delta == 0f) return
    if (animate) state.animateScrollBy(delta) else state.scrollBy(delta)
}
