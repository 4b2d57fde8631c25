/*
 * Shows the full-screen player for the current track, reading everything from the
 * `PlayerViewModel` state flow and sending user actions back through view-model calls. Three
 * gestures share the screen. A vertical drag on the outer box slides the whole player down to
 * dismiss it, or opens the queue sheet when pulled up from rest. A horizontal swipe on the cover
 * skips tracks. `playerSheetOffsetPx` is the state all of them share: the drag writes it, the
 * scaffold offset reads it, and `onClose` receives it. Dialogs are driven by local flags and
 * nullable track holders, and downloads go through the system `DownloadManager`.
 */
package com.gg.musicplayer.ui.player

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.LocalIndication
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.ui.common.ThinProgressSlider
import com.gg.musicplayer.ui.common.TrackThumbnail
import kotlinx.coroutines.launch

/**
 * The caller gets the current downward offset in pixels through `onClose`. Drag dismissal passes
 * the live offset, while the back gesture and the close button pass 0f.
 */
@Composable
fun NowPlayingScreen(
    viewModel: PlayerViewModel,
    onClose: (dragOffsetPx: Float) -> Unit
) {
    // Intercepts system back while this screen is composed. It reports a zero offset because no
    // drag is in progress.
    BackHandler { onClose(0f) }
    val state by viewModel.state.collectAsState()
    // Is null when `currentTrackId` matches nothing in `trackList`. In that case the cover gets id
    // 0, the title shows the placeholder text, and every action button's `let` does nothing.
    val currentTrack = state.trackList.find { it.id == state.currentTrackId }
    // Clamping to at least 1 keeps the slider range non-empty before a real duration is known; for
    // example, `durationMs` 0 gives a range of 0..1.
    val duration = state.durationMs.coerceAtLeast(1L)
    var showDeviceMenu by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    // A non-null track here shows `AddToPlaylistDialog`; both of that dialog's exits set it back
    // to null.
    var trackToAddToPlaylist by remember { mutableStateOf<Track?>(null) }
    // Works the same way as `trackToAddToPlaylist`, but drives `DeleteTrackDialog`.
    var trackToDelete by remember { mutableStateOf<Track?>(null) }
    val queueSheetState = rememberBottomSheetScaffoldState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val density = LocalDensity.current
    // This velocity threshold is compared against drag velocities in px/s. It is reused for
    // dismiss flings, upward flings that open the queue, and cover swipes.
    val dismissFlingThresholdPx = with(density) { 1200.dp.toPx() }
    // Upward travel needed, while the player is at rest, to open the queue without a fling.
    val openQueueDragThresholdPx = with(density) { 72.dp.toPx() }
    // Downward displacement of the whole player; the drag callback never lets it go below zero.
    var playerSheetOffsetPx by remember { mutableFloatStateOf(0f) }
    // Counts only upward movement made while the player sits at offset 0. It is reset at every
    // drag start.
    var totalUpwardDragPx by remember { mutableFloatStateOf(0f) }
    var fullScreenHeightPx by remember { mutableFloatStateOf(0f) }

    // A negative delta means upward movement. For example, with the offset at 30 and a delta of
    // -50, the offset clamps to 0 and nothing is counted, because the offset was not 0 when the
    // delta arrived. Later upward deltas then accumulate into `totalUpwardDragPx`.
    val playerSheetDraggableState = rememberDraggableState { delta ->
        if (delta < 0f && playerSheetOffsetPx == 0f) totalUpwardDragPx -= delta
        playerSheetOffsetPx = (playerSheetOffsetPx + delta).coerceAtLeast(0f)
    }

    // The outer box owns the vertical drag and records the screen height for the dismiss rule. The
    // drag is disabled while the queue sheet is fully expanded, so the sheet receives its own
    // gestures.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { fullScreenHeightPx = it.height.toFloat() }
            .draggable(
                state = playerSheetDraggableState,
                orientation = Orientation.Vertical,
                enabled = queueSheetState.bottomSheetState.currentValue != SheetValue.Expanded,
                onDragStarted = { totalUpwardDragPx = 0f },
                onDragStopped = { velocity ->
                    val shouldOpenQueue =
                        playerSheetOffsetPx == 0f &&
                            (totalUpwardDragPx > openQueueDragThresholdPx || velocity < -dismissFlingThresholdPx)
                    when {
                        // The queue check comes first and needs offset 0, so an upward pull never
                        // competes with dismissal. `expand()` suspends, hence the launch.
                        shouldOpenQueue -> scope.launch { queueSheetState.bottomSheetState.expand() }
                        // Dismisses when the player has moved past 20% of the screen height or was
                        // flung downward fast. For example, with a height of 2000px, an offset
                        // above 400px closes the screen.
                        playerSheetOffsetPx > fullScreenHeightPx * 0.2f ||
                            velocity > dismissFlingThresholdPx -> onClose(playerSheetOffsetPx)
                        else -> {
                            // Otherwise springs back to 0 over 200ms. `onDragStopped` is a suspend
                            // lambda, so `animate` runs directly and writes each frame into the
                            // offset.
                            animate(
                                initialValue = playerSheetOffsetPx,
                                targetValue = 0f,
                                animationSpec = tween(200)
                            ) { value, _ -> playerSheetOffsetPx = value }
                        }
                    }
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The queue is the sheet and the player controls are the body. The offset modifier moves
        // the scaffold with `playerSheetOffsetPx`, so dragging shifts both together.
        BottomSheetScaffold(
            scaffoldState = queueSheetState,
            sheetContent = {
                Column(
                    modifier = Modifier.fillMaxHeight(.90f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Tapping the header expands the sheet, as an alternative to dragging it from
                    // its 112dp peek.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { scope.launch { queueSheetState.bottomSheetState.expand() } }
                            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The count shown is `trackList.size`, the same list that `currentTrack`
                        // is looked up in.
                        Text(
                            "\u041e\u043f\u0430\u0448\u043a\u0430 (${state.trackList.size})",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Icon(
                            Icons.Filled.KeyboardArrowUp,
                            contentDescription = "\u041f\u043e\u043a\u0430\u0436\u0438 \u043e\u043f\u0430\u0448\u043a\u0430\u0442\u0430",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The list takes the weighted remaining height and navigation-bar padding.
                    // After a track is played it collapses the sheet back to its peek, so the
                    // player is visible again.
                    QueueContent(
                        viewModel = viewModel,
                        modifier = Modifier.weight(1f),
                        contentPadding = WindowInsets.navigationBars.asPaddingValues(),
                        onTrackPlayed = { scope.launch { queueSheetState.bottomSheetState.partialExpand() } }
                    )
                }
            },
            sheetPeekHeight = 112.dp,
            sheetDragHandle = { BottomSheetDefaults.DragHandle() },
            modifier = Modifier.offset { IntOffset(x = 0, y = playerSheetOffsetPx.toInt()) }
        ) { innerPadding ->
        BoxWithConstraints(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
        // The cover is the smaller of the width minus 48dp (the 24dp side padding on each side)
        // and 45% of the height, clamped to 160..420dp. For example, 360×700dp gives min(312, 315)
        // = 312dp.
        val coverSize = minOf(maxWidth - 48.dp, maxHeight * .45f).coerceIn(160.dp, 420.dp)
        // The width in pixels, used as the scale for the cover fade.
        val maxWidthPx = constraints.maxWidth.toFloat()
        val coverSizePx = with(density) { coverSize.toPx() }
        // The cover's horizontal offset in pixels. It is remembered inside `BoxWithConstraints`
        // and reset to 0 when each drag stops.
        var coverDragX by remember { mutableFloatStateOf(0f) }
        val coverDraggableState = rememberDraggableState { dx -> coverDragX += dx }

        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top bar: close button and device menu
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Closes without a drag, so the offset passed is 0f.
                IconButton(onClick = { onClose(0f) }) {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowDown,
                        contentDescription = "\u0417\u0430\u0442\u0432\u043e\u0440\u0438",
                        modifier = Modifier.size(36.dp)
                    )
                }
                Spacer(Modifier.weight(1f))
                // Guests get no list menu; the settings dialog below likewise switches to a guest
                // variant.
                if (!state.isGuest) {
                    Box {
                        IconButton(onClick = { showDeviceMenu = true }) {
                            Icon(
                                Icons.Filled.Tune,
                                contentDescription = "\u0415\u043a\u0441\u043f\u043e\u0440\u0442 / \u0438\u043c\u043f\u043e\u0440\u0442 \u043d\u0430 \u0441\u043f\u0438\u0441\u044a\u043a"
                            )
                        }
                        // Each item closes the menu before calling the view model, so the menu
                        // never stays open over the result.
                        DropdownMenu(expanded = showDeviceMenu, onDismissRequest = { showDeviceMenu = false }) {
                            DropdownMenuItem(
                                text = { Text("\u0418\u043c\u043f\u043e\u0440\u0442\u0438\u0440\u0430\u0439 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442") },
                                onClick = { showDeviceMenu = false; viewModel.openDevicePicker() },
                                leadingIcon = { Icon(Icons.Filled.Devices, contentDescription = null) }
                            )
                            DropdownMenuItem(
                                text = { Text("\u041e\u0449\u0435 \u043d\u044f\u043c\u0430 \u043d\u0430\u0448\u0438\u044f\u0442 \u0441\u043f\u0438\u0441\u044a\u043a") },
                                onClick = { showDeviceMenu = false; viewModel.syncQueueWithActiveDevice() },
                                leadingIcon = { Icon(Icons.Filled.Sync, contentDescription = null) }
                            )
                            DropdownMenuItem(
                                text = { Text("\u0418\u0437\u0447\u0438\u0441\u0442\u0438 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u0430") },
                                onClick = { showDeviceMenu = false; viewModel.clearActiveQueue() }
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Cover with a horizontal swipe gesture
            TrackThumbnail(
                currentTrack?.id ?: 0,
                currentTrack?.artwork,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .draggable(
                        coverDraggableState,
                        Orientation.Horizontal,
                        onDragStopped = { velocity ->
                            val threshold = coverSizePx * .22f
                            val swiped = coverDragX > threshold || coverDragX < -threshold ||
                                velocity > dismissFlingThresholdPx || velocity < -dismissFlingThresholdPx
                            if (swiped) {
                                // A drag to the left, or zero movement on a fast fling, plays the
                                // next track; a drag to the right plays the previous one.
                                if (coverDragX <= 0f) viewModel.next() else viewModel.previous()
                            }
                            coverDragX = 0f
                        }
                    )
                    .graphicsLayer {
                        // The cover follows the finger during the drag and snaps back when
                        // `coverDragX` is reset.
                        translationX = coverDragX
                        // The fade is capped at 0.7, so alpha never drops below 0.3. For example,
                        // dragging half the width gives 0.5 × 0.7 = 0.35 fade, which is alpha
                        // 0.65.
                        alpha = 1f - (kotlin.math.abs(coverDragX) / maxWidthPx * .7f).coerceIn(0f, 0.7f)
                    },
                size = coverSize,
                cornerRadius = 16.dp
            )
            Spacer(Modifier.height(24.dp))
            // Falls back from `title` to `fullTitle`, then to the placeholder.
            Text(
                currentTrack?.title ?: currentTrack?.fullTitle ?: "\u041d\u044f\u043c\u0430 \u0438\u0437\u0431\u0440\u0430\u043d\u0430 \u043f\u0435\u0441\u0435\u043d",
                style = MaterialTheme.typography.headlineSmall,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            // A missing artist renders as empty text, which keeps the layout height stable.
            Text(
                currentTrack?.artist.orEmpty(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )

            // Запази / Сподели / Изтегли + Редактирай / Изтрий (админ)
            Spacer(Modifier.height(12.dp))
            // The action row is shown to non-guests only. It scrolls horizontally so the admin
            // buttons fit on narrow screens.
            if (!state.isGuest) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only stores the track; the playlist picker is composed at the bottom of this
                    // function.
                    PlayingActionButton(
                        icon = Icons.AutoMirrored.Filled.PlaylistAdd,
                        label = "\u0417\u0430\u043f\u0430\u0437\u0438",
                        onClick = { currentTrack?.let { trackToAddToPlaylist = it } }
                    )
                    PlayingActionButton(
                        icon = Icons.Filled.Share,
                        label = "\u0421\u043f\u043e\u0434\u0435\u043b\u0438",
                        onClick = { currentTrack?.let { viewModel.shareTrack(it.id) } }
                    )
                    // Calls the `Context` extension below, which queues a system download.
                    PlayingActionButton(
                        icon = Icons.Filled.Download,
                        label = "\u0418\u0437\u0442\u0435\u0433\u043b\u0438",
                        onClick = { currentTrack?.let { context.downloadTrack(it) } }
                    )
                    // Edit and delete appear only for admins. Delete first stores the track so a
                    // confirmation dialog shows before anything is removed.
                    if (state.isAdmin) {
                        PlayingActionButton(
                            icon = Icons.Filled.Edit,
                            label = "\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u0430\u0439",
                            onClick = { currentTrack?.let { viewModel.requestEditTrack(it.id) } }
                        )
                        PlayingActionButton(
                            icon = Icons.Filled.DeleteForever,
                            label = "\u0418\u0437\u0442\u0440\u0438\u0439",
                            onClick = { currentTrack?.let { trackToDelete = it } },
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }

            // Държаната progress зона има 20dp touch height, но самата линия остава 4dp.
            Spacer(Modifier.height(16.dp))
            // Clamped into [0, duration], so the slider value stays inside its range even if the
            // position briefly exceeds the reported duration.
            val progress = state.positionMs.toFloat().coerceIn(0f, duration.toFloat())
            // Every value change seeks immediately, with the float converted to milliseconds as a
            // Long.
            ThinProgressSlider(
                value = progress,
                onValueChange = { viewModel.seekTo(it.toLong()) },
                valueRange = 0f..duration.toFloat(),
                trackHeight = 4.dp,
                touchHeight = 20.dp,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))

            // Контроли: настройки, предишна, пусни/пауза, следваща.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // The same flag opens either settings dialog; which one appears depends on
                // `isGuest` further down.
                IconButton(onClick = { showSettingsDialog = true }) {
                    Icon(
                        imageVector = Icons.Filled.Tune,
                        contentDescription = "\u0420\u0435\u0436\u0438\u043c / \u0434\u043e\u043f\u044a\u043b\u043d\u0438\u0442\u0435\u043b\u043d\u0438 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
                        modifier = Modifier.size(34.dp)
                    )
                }
                // Previous is hidden for guests, while next stays available to everyone.
                if (!state.isGuest) IconButton(onClick = viewModel::previous) { Icon(Icons.Filled.SkipPrevious, null, Modifier.size(42.dp)) }
                // The icon reflects `state.isPlaying` as it is now, not the pending result of the
                // toggle.
                IconButton(onClick = viewModel::togglePlayPause, modifier = Modifier.size(80.dp)) {
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = "\u041f\u0443\u0441\u043d\u0438/\u043f\u0430\u0443\u0437\u0430",
                        modifier = Modifier.size(64.dp)
                    )
                }
                IconButton(onClick = viewModel::next) { Icon(Icons.Filled.SkipNext, null, Modifier.size(42.dp)) }
            }
        }
        }
        }
    }

    // Guests get only shuffle and discover toggles; everyone else gets the full dialog.
    if (showSettingsDialog && state.isGuest) {
        GuestPlayerSettingsDialog(
            shuffle = state.shuffle,
            guestDiscover = state.guestDiscover,
            onShuffleToggle = viewModel::toggleShuffle,
            onGuestDiscoverToggle = viewModel::toggleGuestDiscover,
            onDismiss = { showSettingsDialog = false }
        )
    } else if (showSettingsDialog) {
        // "Continue with another list" is meaningful only when more than one playlist exists,
        // hence `size > 1`.
        PlayerSettingsDialog(
            shuffle = state.shuffle,
            endBehavior = state.endBehavior,
            discoverMode = state.discoverMode,
            continueOtherList = state.continueOtherList,
            hasOtherPlaylists = state.playlists.size > 1,
            onShuffleToggle = viewModel::toggleShuffle,
            onEndBehaviorToggle = viewModel::toggleEndBehavior,
            onDiscoverModeSelected = viewModel::setDiscoverMode,
            onContinueOtherListSelected = viewModel::setContinueOtherList,
            onDismiss = { showSettingsDialog = false }
        )
    }

    // Both confirm and dismiss clear the holder, which removes the dialog on the next composition.
    trackToDelete?.let { track ->
        DeleteTrackDialog(
            track = track,
            onConfirm = {
                viewModel.deleteTrackFromSystem(track.id)
                trackToDelete = null
            },
            onDismiss = { trackToDelete = null }
        )
    }

    // The active playlist is filtered out of the choices, so a track cannot be added to the list
    // it is playing from.
    trackToAddToPlaylist?.let { track ->
        AddToPlaylistDialog(
            track = track,
            playlists = state.playlists.filterNot { it.id == state.activePlaylistId },
            onPick = { playlistId ->
                viewModel.addTrackToPlaylist(track.id, playlistId)
                trackToAddToPlaylist = null
            },
            onDismiss = { trackToAddToPlaylist = null }
        )
    }
}

/**
 * A pill-shaped button with an icon and a label that highlights on hover. One interaction source
 * feeds both `hoverable` and `clickable`, so hover state and ripple come from the same
 * interactions.
 */
@Composable
private fun PlayingActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    contentColor: Color = Color.Unspecified
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // While hovered, the border and fill switch to the primary colour; otherwise they use outline
    // and translucent surface tones.
    val borderColor = if (isHovered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    val backgroundColor = if (isHovered) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f)
    }

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(backgroundColor)
            .border(1.dp, borderColor, RoundedCornerShape(50))
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An unspecified `contentColor` falls back to the ambient content colour for the tint, so
        // only the error-coloured delete button differs.
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = if (contentColor == Color.Unspecified) LocalContentColor.current else contentColor
        )
        Spacer(Modifier.width(8.dp))
        // With `Color.Unspecified`, `Text` resolves its colour from the style or ambient content
        // colour, matching the icon.
        Text(label, style = MaterialTheme.typography.labelMedium, color = contentColor)
    }
}

/**
 * Builds an absolute URL by trimming trailing slashes from the base URL and appending `track.url`
 * unchanged. It then queues a system download into the public Music folder and confirms with a
 * short toast.
 */
private fun Context.downloadTrack(track: Track) {
    val baseUrl = NetworkModule.baseUrl.trimEnd('/')
    val url = baseUrl + track.url
    // Joins the artist and title with " - " and skips nulls. If nothing is left, it falls back to
    // `track_<id>`, so a track with no metadata still gets a file name.
    val title = listOf(track.artist, track.title ?: track.fullTitle).filterNotNull().joinToString(" - ").ifBlank { "track_${track.id}" }
    // Replaces characters that are not allowed in file names with underscores; for example, "AC/DC
    // - Song" becomes "AC_DC - Song".
    val safeName = title.replace(Regex("""[\\/:*?"<>|]"""), "_")
    // Drops any query string before taking the text after the last dot. For example,
    // "/f/a.flac?x=1" gives "flac", while a path with no dot falls back to "mp3".
    val extension = track.url.substringBefore('?').substringAfterLast('.', "mp3").ifBlank { "mp3" }

    // The notification stays visible and reports completion. The download may use metered and
    // roaming networks.
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(title)
        .setDescription("Demo Player")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "$safeName.$extension")
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)

    // `enqueue` hands the request to the system service, and the toast appears at once, before the
    // download has finished.
    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    manager.enqueue(request)
    Toast.makeText(this, "\u0418\u0437\u0442\u0435\u0433\u043b\u044f\u043d\u0435\u0442\u043e \u0437\u0430\u043f\u043e\u0447\u043d\u0430", Toast.LENGTH_SHORT).show()
}
