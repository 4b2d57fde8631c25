/*
 * Material alert dialogs that take their data and callbacks and call them on confirm or dismiss,
 * leaving the real work to the caller. Only NamePromptDialog and EditTrackDialog keep editable
 * state of their own, seeded from their arguments and handed back through the confirm callback.
 * The settings dialogs show the values they are given and report each toggle, so the caller must
 * pass updated values back for a switch to move. SwitchRow makes a whole row and its switch call
 * the same toggle.
 */
package com.gg.musicplayer.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.network.TrackEditResponse

// Dialogs of the player, queue and library screens; their texts come from
// ComposableSingletonsPlayerDialogs.kt.

/** Name of a new or renamed playlist, with its discovery switch. */
@Composable
fun NamePromptDialog(
    title: String,
    initialValue: String,
    confirmLabel: String,
    initialShared: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (name: String, shared: Boolean) -> Unit,
) {
    // Unkeyed remember: the initial values are read only once, so changing them while the dialog
    // stays shown keeps the old text and switch.
    var name by remember { mutableStateOf(initialValue) }
    var shared by remember { mutableStateOf(initialShared) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Confirm stays disabled while the name is blank, whitespace included; a non-blank
                // name is passed on as typed, untrimmed.
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true)
                SwitchRow("Автооткриване", shared) { shared = !shared }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name, shared) }, enabled = name.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonText() } },
    )
}

@Composable
fun PlayerSettingsDialog(
    shuffle: Boolean,
    endBehavior: String,
    discoverMode: String,
    continueOtherList: Boolean,
    hasOtherPlaylists: Boolean,
    onShuffleToggle: () -> Unit,
    onEndBehaviorToggle: () -> Unit,
    onDiscoverModeSelected: (String) -> Unit,
    onContinueOtherListSelected: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every switch and chip only reports the change; the dialog shows whatever values the caller
    // passes back.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { PlayerSettingsTitle() },
        text = {
            Column {
                SwitchRow("Разбъркано", shuffle, onShuffleToggle)
                // The texts the view-model shows when the end behaviour changes.
                TextButton(onClick = onEndBehaviorToggle) {
                    // Any value other than loop or discover, unknown ones included, shows the stop
                    // text.
                    Text(
                        when (endBehavior) {
                            "loop" -> "В края: повтаря листа отначало"
                            "discover" -> "В края: добавя нови песни от базата"
                            else -> "В края: спира"
                        }
                    )
                }
                // Mode chips appear only with the discover end behaviour; each passes its key,
                // such as similar or cycle, not the Bulgarian label.
                if (endBehavior == "discover") {
                    // The five modes are wider than a phone's dialog: the row scrolls.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf("similar" to "Подобни", "random" to "Случайни", "next" to "Следваща", "prev" to "Предишна", "cycle" to "Цикъл")
                            .forEach { (mode, label) ->
                                FilterChip(selected = discoverMode == mode, onClick = { onDiscoverModeSelected(mode) }, label = { Text(label) })
                            }
                    }
                }
                // Needs the exact value stop, so an unknown end behaviour shows the stop text but
                // hides this switch.
                if (endBehavior == "stop" && hasOtherPlaylists) {
                    // The current value is negated here, so the callback gets the new value rather
                    // than a toggle.
                    SwitchRow("Продължи със следващия списък", continueOtherList) { onContinueOtherListSelected(!continueOtherList) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { DoneButtonText() } },
    )
}

@Composable
fun GuestPlayerSettingsDialog(
    shuffle: Boolean,
    guestDiscover: Boolean,
    onShuffleToggle: () -> Unit,
    onGuestDiscoverToggle: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Guests get only shuffle and one discovery switch; there are no end-behaviour or mode
    // choices.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { PlayerSettingsHeader() },
        text = {
            Column {
                SwitchRow("Разбъркано", shuffle, onShuffleToggle)
                SwitchRow("Автооткриване", guestDiscover, onGuestDiscoverToggle)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { DoneButtonLabel() } },
    )
}

@Composable
fun ClearPlaylistDialog(info: PlayListInfo, onClear: () -> Unit, onDismiss: () -> Unit) {
    // A null playlist title leaves the dialog's text empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { CleanIcon() },
        title = { ClearSongsText() },
        text = { Text(info.title.orEmpty()) },
        confirmButton = { TextButton(onClick = onClear) { ClearText() } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonLabel() } },
    )
}

@Composable
fun DeletePlaylistDialog(info: PlayListInfo, onDelete: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { DeleteIcon() },
        title = { DeletePlaylistText() },
        text = { Text(info.title.orEmpty()) },
        confirmButton = { TextButton(onClick = onDelete) { DeleteButtonText() } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonCaption() } },
    )
}

/** Picking a playlist adds [track] to it. */
@Composable
fun AddToPlaylistDialog(track: Track, playlists: List<PlayListInfo>, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AddToPlaylistText() },
        text = {
            LazyColumn {
                // Playlist ids are the item keys, so they must be unique within the list.
                items(playlists, key = { it.id }) { pl ->
                    Text(
                        pl.title.orEmpty(),
                        Modifier.fillMaxWidth().clickable { onPick(pl.id) }.padding(vertical = 12.dp),
                    )
                }
            }
        },
        confirmButton = { EmptyBlock() },
        dismissButton = { TextButton(onClick = onDismiss) { CloseButtonText() } },
    )
}

@Composable
fun DeleteTrackDialog(track: Track, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Shows the title, or fullTitle if the title is null.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { DeleteIconError() },
        title = { DeleteFromSystemText() },
        text = { Text(track.title ?: track.fullTitle.orEmpty()) },
        confirmButton = { TextButton(onClick = onConfirm) { DeleteButtonError() } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonShort() } },
    )
}

/** Admin edit of a track; the duration is entered as minutes and seconds and saved in seconds. */
@Composable
fun EditTrackDialog(
    track: TrackEditResponse,
    onSave: (title: String, artist: String, genre: String, tags: String, duration: Double?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the track id: opening the dialog for another track resets the fields, while new
    // data for the same id keeps the edits.
    var title by remember(track.id) { mutableStateOf(track.title.orEmpty()) }
    var artist by remember(track.id) { mutableStateOf(track.artist.orEmpty()) }
    var genre by remember(track.id) { mutableStateOf(track.genre.orEmpty()) }
    var tags by remember(track.id) { mutableStateOf(track.tags.orEmpty()) }
    // Fractions are dropped; for example, 185.7 seconds becomes 185, shown as 3 minutes and 5
    // seconds.
    val total = track.duration?.toInt()
    var minutes by remember(track.id) { mutableStateOf(total?.let { (it / 60).toString() }.orEmpty()) }
    var seconds by remember(track.id) { mutableStateOf(total?.let { (it % 60).toString() }.orEmpty()) }
    // On save, for example, 3 minutes and blank seconds give 180.0, and blank minutes with 75
    // seconds give 75.0; the dialog then closes itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { EditSongText() },
        text = {
            Column {
                OutlinedTextField(title, { title = it }, label = { TitleText() }, singleLine = true)
                OutlinedTextField(artist, { artist = it }, label = { PerformerText() }, singleLine = true)
                OutlinedTextField(genre, { genre = it }, label = { GenreText() }, singleLine = true)
                OutlinedTextField(tags, { tags = it }, label = { TagsText() }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(minutes, { minutes = it }, Modifier.weight(1f), label = { DurationMinutesText() }, singleLine = true)
                    OutlinedTextField(seconds, { seconds = it }, Modifier.weight(1f), label = { DurationSecondsText() }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // Blank or unreadable minutes and seconds leave the duration unchanged (null).
                val m = minutes.trim().toIntOrNull()
                val s = seconds.trim().toIntOrNull()
                val duration = if (m == null && s == null) null else ((m ?: 0) * 60 + (s ?: 0)).toDouble()
                onSave(title, artist, genre, tags, duration)
                onDismiss()
            }) { SaveButtonText() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonAlt() } },
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The whole row is clickable, so tapping its label toggles too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The switch's own new value is ignored; the caller's onToggle does the flip, so row and
        // switch act alike.
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}
