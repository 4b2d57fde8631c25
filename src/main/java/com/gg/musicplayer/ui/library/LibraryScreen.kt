/*
 * Shows the user's playlists and switches between three views: the playback queue, the track list
 * of one opened playlist, or the playlist list with its dialogs. LibraryScreen keeps all
 * navigation and dialog state as remembered local variables. Setting a target to non-null opens
 * the matching dialog, and confirming it calls PlayerViewModel and then resets the target to null.
 * PlaylistBrowseScreen loads the tracks of the opened playlist through viewModel.repository and
 * shows an error, loading, empty or list state. PlaylistRow draws one playlist and passes each
 * user action back to LibraryScreen through callbacks.
 */
package com.gg.musicplayer.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.ui.player.ClearPlaylistDialog
import com.gg.musicplayer.ui.player.DeletePlaylistDialog
import com.gg.musicplayer.ui.player.NamePromptDialog
import com.gg.musicplayer.ui.player.PlayerViewModel
import com.gg.musicplayer.ui.player.QueueScreen

/**
 * Екран с плейлистите на потребителя и диалозите за създаване,
 * преименуване, изчистване и изтриване.
 */
@Composable
fun LibraryScreen(viewModel: PlayerViewModel, onTrackPicked: () -> Unit = {}) {
    // Collected as Compose state, so any change to playlists or activePlaylistId recomposes the
    // screen.
    val uiState by viewModel.state.collectAsState()

    // These remember calls sit above both early returns, so they run on every composition and keep
    // their values while the queue or browse view is shown. They use remember, not
    // rememberSaveable, so they reset on a configuration change.
    var showCreateDialog by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<PlayListInfo?>(null) }
    var clearTarget by remember { mutableStateOf<PlayListInfo?>(null) }
    var deleteTarget by remember { mutableStateOf<PlayListInfo?>(null) }
    var showQueue by remember { mutableStateOf(false) }
    // Плейлист, отворен за разглеждане на песните му вместо списъка с плейлисти.
    var openPlaylist by remember { mutableStateOf<PlayListInfo?>(null) }

    // The queue takes precedence over everything else. Because of the early return, neither the
    // playlist list nor any dialog is composed while it is open. It opens only when the user taps
    // the active playlist's row.
    if (showQueue) {
        QueueScreen(viewModel, onClose = { showQueue = false }, onTrackPicked = onTrackPicked)
        return
    }

    // Отворен плейлист замества списъка с плейлисти, докато не бъде затворен.
    val opened = openPlaylist
    // Copying openPlaylist into the local val opened allows a smart cast. It also lets the lambdas
    // below keep the non-null playlist after openPlaylist is set back to null.
    if (opened != null) {
        // On track selection, playback starts first, then the browse view closes, and only then is
        // the caller notified. For example, tapping track 7 in playlist 3 calls
        // openPlaylistAndPlay(3, 7), returns to the list and runs onTrackPicked.
        PlaylistBrowseScreen(
            viewModel = viewModel,
            playlist = opened,
            onClose = { openPlaylist = null },
            onTrackSelected = { track ->
                // Пуска избраната песен в контекста на плейлиста и затваря прегледа.
                viewModel.openPlaylistAndPlay(opened.id, track.id)
                openPlaylist = null
                onTrackPicked()
            },
        )
        return
    }

    // The list view is reached only when neither the queue nor an opened playlist is showing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { libraryTitle() },
                actions = {
                    IconButton(onClick = { showCreateDialog = true }) {
                        addPlaylistIcon()
                    }
                },
            )
        },
    ) { innerPadding ->
        if (uiState.playlists.isEmpty()) {
            // With an empty playlist list, only a centred message is shown. The create button in
            // the top bar stays available.
            Box(
                Modifier
                    .padding(innerPadding)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Няма плейлисти",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize(),
            ) {
                // Keying rows by playlist id keeps each row's remembered menu state with its own
                // playlist when the list changes. LazyColumn requires these keys to be unique.
                items(uiState.playlists, key = { it.id }) { info ->
                    val isActive = info.id == uiState.activePlaylistId
                    // The click depends on whether the row is active. If activePlaylistId is 5,
                    // tapping playlist 5 opens the queue, while tapping playlist 8 opens its track
                    // list.
                    PlaylistRow(
                        playlist = info,
                        isActive = isActive,
                        onClick = { if (isActive) showQueue = true else openPlaylist = info },
                        onRename = { renameTarget = info },
                        onShare = { viewModel.sharePlaylist(info.id) },
                        onClear = { clearTarget = info },
                        onDelete = { deleteTarget = info },
                    )
                }
            }
        }
    }

    // ----------------- Dialogs -----------------
    if (showCreateDialog) {
        // A new playlist starts with an empty name and with sharing switched on.
        NamePromptDialog(
            title = "Нов плейлист",
            initialValue = "",
            confirmLabel = "Създай",
            initialShared = true,
            onDismiss = { showCreateDialog = false },
            onConfirm = { name, shared ->
                viewModel.createPlaylist(name, shared)
                showCreateDialog = false
            },
        )
    }
    // The rename dialog is prefilled from the target playlist. Sharing is derived from
    // is_discovery_allow: null gives true, 0 gives false, and any other value (such as 1) gives
    // true. A null title becomes an empty field.
    renameTarget?.let { target ->
        NamePromptDialog(
            title = "Преименувай плейлиста",
            initialValue = target.title ?: "",
            confirmLabel = "Запази",
            initialShared = target.is_discovery_allow?.let { it != 0 } ?: true,
            onDismiss = { renameTarget = null },
            onConfirm = { name, shared ->
                viewModel.renamePlaylist(target.id, name, shared)
                renameTarget = null
            },
        )
    }
    // Clearing calls the view model with the playlist id before closing the dialog. Dismissing
    // only closes it.
    clearTarget?.let { target ->
        ClearPlaylistDialog(
            info = target,
            onClear = {
                viewModel.clearPlaylist(target.id)
                clearTarget = null
            },
            onDismiss = { clearTarget = null },
        )
    }
    // Same pattern as clearing: on confirm, the view model deletes by id and the target is then
    // reset. Dismissing resets the target without a call.
    deleteTarget?.let { target ->
        DeletePlaylistDialog(
            info = target,
            onDelete = {
                viewModel.deletePlaylist(target.id)
                deleteTarget = null
            },
            onDismiss = { deleteTarget = null },
        )
    }
}

// Списък с песните на избран плейлист; избор на песен я пуска от плейлиста.
@Composable
private fun PlaylistBrowseScreen(
    viewModel: PlayerViewModel,
    playlist: PlayListInfo,
    onClose: () -> Unit,
    onTrackSelected: (Track) -> Unit,
) {
    // System back closes this view and returns to the playlist list, instead of leaving the
    // library screen.
    BackHandler(onBack = onClose)

    // Both states are keyed on playlist.id, so opening a different playlist starts again from
    // "loading, no error".
    var fetchedTracks by remember(playlist.id) { mutableStateOf<List<Track>?>(null) }
    var error by remember(playlist.id) { mutableStateOf(false) }

    // The effect restarts whenever the playlist id changes, which cancels any fetch still running.
    // It clears the previous result first so the spinner shows, then loads. Any thrown Exception
    // switches to the error view, and that view offers no retry other than reopening the playlist.
    LaunchedEffect(playlist.id) {
        fetchedTracks = null
        error = false
        try {
            fetchedTracks = viewModel.repository.playlistTracksFull(playlist.id).tracks
        } catch (e: Exception) {
            error = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        playlist.title ?: "Плейлист",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        playlistBackIcon()
                    }
                },
            )
        },
    ) { innerPadding ->
        when {
            // The order of the branches matters: error first, then null meaning still loading,
            // then an empty result, then the list.
            error -> {
                Box(
                    Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Грешка при зареждане на списъка.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            fetchedTracks == null -> {
                Box(
                    Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            // fetchedTracks is a delegated local property, and Kotlin does not smart-cast those.
            // The earlier null branch is what guarantees a value here.
            fetchedTracks!!.isEmpty() -> {
                Box(
                    Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Няма песни в този списък.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                ) {
                    // Tracks are keyed by their id, so ids must be unique within one playlist.
                    items(fetchedTracks!!, key = { it.id }) { track ->
                        TrackListItem(track = track, onTrackSelected = onTrackSelected)
                    }
                }
            }
        }
    }
}

/**
 * Draws one playlist row with its icon, title and song count. The active playlist gets a container
 * background and a playing indicator. A locked playlist offers only a clear button; any other
 * playlist gets a menu of rename, share, clear and delete. Each action just closes the menu and
 * calls the callback supplied by LibraryScreen.
 */
@Composable
private fun PlaylistRow(
    playlist: PlayListInfo,
    isActive: Boolean,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onShare: () -> Unit,
    onClear: () -> Unit,
    onDelete: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // Only the exact value 1 counts as locked; any other value is treated as unlocked.
    val isLocked = playlist.locked == 1

    // The active row uses the secondary container colour pair so that its text and icons stay
    // readable on the tinted background.
    val contentColor = if (isActive) {
        MaterialTheme.colorScheme.onSecondaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    val bg = if (isActive) {
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        Color.Transparent
    }

    // The order of modifiers matters. The first padding acts as an outer margin. Clip comes before
    // background and clickable so that both the fill and the ripple follow the rounded shape. The
    // last padding spaces the content inside the clickable area.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isLocked) Icons.Filled.Lock else Icons.AutoMirrored.Filled.QueueMusic,
            contentDescription = null,
            tint = contentColor,
        )
        Spacer(Modifier.width(12.dp))
        // The playing indicator and its spacer appear only on the active row, which pushes the
        // title a little to the right.
        if (isActive) {
            Icon(
                imageVector = Icons.Outlined.GraphicEq,
                contentDescription = "В момента свири",
                tint = contentColor,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
        }
        // weight(1f) gives the title all the remaining width, so the count and the action button
        // stay at the end and a long title is cut with an ellipsis.
        Text(
            playlist.title ?: "Без име",
            modifier = Modifier.weight(1f),
            color = contentColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            playlist.songs.toString(),
            color = if (isActive) contentColor else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // A locked playlist gets no menu, so rename, share and delete cannot be reached from its
        // row, and clearing is the only action.
        if (isLocked) {
            // Заключен плейлист: само бутон за изчистване на песните
            IconButton(onClick = onClear) {
                Icon(
                    imageVector = Icons.Outlined.CleaningServices,
                    contentDescription = "Изчисти песните",
                    tint = contentColor,
                )
            }
        } else {
            // The Box anchors the DropdownMenu to the overflow button, so the menu opens next to
            // it.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = "Действия за плейлиста",
                        tint = contentColor,
                    )
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // Each menu item closes the menu before calling its callback, so the menu is
                    // already gone when a dialog or action follows.
                    DropdownMenuItem(
                        text = { menuRenameText() },
                        onClick = { menuOpen = false; onRename() },
                        leadingIcon = { menuRenameIcon() },
                    )
                    DropdownMenuItem(
                        text = { menuShareText() },
                        onClick = { menuOpen = false; onShare() },
                        leadingIcon = { menuShareIcon() },
                    )
                    DropdownMenuItem(
                        text = { menuClearText() },
                        onClick = { menuOpen = false; onClear() },
                        leadingIcon = { menuClearIcon() },
                    )
                    DropdownMenuItem(
                        text = { menuDeleteText() },
                        onClick = { menuOpen = false; onDelete() },
                        leadingIcon = { menuDeleteIcon() },
                    )
                }
            }
        }
    }
}
