/*
 * Edits which artists a track has. The dialog loads the track's current artists into a selection
 * list, runs a debounced artist search as the user types, and lets them add or remove artists
 * through chips, list rows or the keyboard's Done action. It can also create a new artist in a
 * nested dialog. All state lives in remembered values of TrackArtistsDialog: one LaunchedEffect
 * keyed on trackId fills the selection, and another keyed on query refreshes the results. While
 * showNewArtist is set, only NewArtistDialog is drawn. Saving sends the selected ids and then
 * calls onSaved and onDismiss.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.gg.musicplayer.data.network.ArtistDto
import com.gg.musicplayer.data.repository.MusicRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TrackArtistsDialog(
    repository: MusicRepository,
    trackId: Int,
    trackTitle: String,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds whole ArtistDto objects so the chips can show names, but identity is always decided by
    // id. Order follows the load and later additions, and the ids are saved in this order.
    val selected = remember { mutableStateListOf<ArtistDto>() }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<ArtistDto>>(emptyList()) }
    // The text that results answer; it lags behind query while a search is pending.
    var resultsFor by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var showNewArtist by remember { mutableStateOf(false) }
    // Save stays off after a failed load: the track's current artists are unknown, and saving would
    // replace them.
    var loadFailed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears the selection before loading, so a new trackId never keeps the previous track's
    // artists. If the load fails, the list stays empty and loadFailed blocks saving.
    LaunchedEffect(trackId) {
        try {
            selected.clear()
            selected.addAll(repository.trackArtists(trackId))
        } catch (e: Exception) {
            error = "Няма достъп до изпълнителите на песента."
            loadFailed = true
        } finally {
            loading = false
        }
    }

    // A debounce. Every change to query cancels the running effect, including its delay, and
    // starts over, so a search runs only after 300 ms without typing. It also runs once at first
    // composition with an empty query.
    LaunchedEffect(query) {
        delay(300)
        searching = true
        try {
            results = repository.searchArtists(query.trim())
            // Records the untrimmed text that produced these results; onDone compares it with
            // query to tell whether a lone result is stale.
            resultsFor = query
        } catch (_: Exception) {
            // A failed search shows no message. It leaves an empty list, and resultsFor keeps its
            // old value.
            results = emptyList()
        } finally {
            searching = false
        }
    }

    // Matching by id, not by object equality, lets a search result and a loaded artist with the
    // same id count as one entry.
    fun toggle(dto: ArtistDto) {
        val index = selected.indexOfFirst { it.id == dto.id }
        if (index >= 0) {
            selected.removeAt(index)
        } else {
            selected.add(dto)
        }
    }

    // The early return comes after every remember and LaunchedEffect call, so the main dialog's
    // state survives while only the nested dialog is shown.
    if (showNewArtist) {
        NewArtistDialog(
            initialName = query.trim(),
            onCreate = { name, alias, bio ->
                scope.launch {
                    try {
                        // onSaved is called as soon as the artist exists, so the caller hears of
                        // it even if the user later cancels the main dialog. The new artist is
                        // only added to the local selection and is saved with the others later.
                        val artist = repository.createArtist(name, alias, bio, trackId)
                        selected.add(artist)
                        onSaved()
                        showNewArtist = false
                        // Clearing query also restarts the search effect with empty text.
                        query = ""
                    } catch (e: Exception) {
                        // Back to the main dialog, which shows the error.
                        error = e.message
                        // Closing the nested dialog drops its remembered state, including its
                        // creating flag, so reopening it starts fresh from the current query.
                        showNewArtist = false
                    }
                }
            },
            onDismiss = { showNewArtist = false },
        )
        return
    }

    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = {
            Column {
                Text("Изпълнители")
                Text(
                    trackTitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        text = {
            Column {
                // The error line sits above both the spinner and the editor, so load, create and
                // save failures all appear here.
                error?.let { message ->
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                if (loading) {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    if (selected.isEmpty()) {
                        Text(
                            "Няма избрани изпълнители.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // Scrolls sideways so any number of chips fits on one line without pushing
                        // the search field down.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Every chip is a selected artist, so tapping one removes it through
                            // toggle.
                            selected.forEach { artist ->
                                InputChip(
                                    selected = true,
                                    onClick = { toggle(artist) },
                                    label = { Text(artist.name, maxLines = 1) },
                                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Търси изпълнител или добави нов") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            // An exact name or alias match wins; otherwise a lone search result is
                            // taken, if it answers the text as typed.
                            val match = results.firstOrNull {
                                // Example: a query of " nova " trims to "nova" and matches an
                                // artist named "Nova" or aliased "NOVA". Failing that, a single
                                // result is taken only if resultsFor equals the query exactly:
                                // results for "no" are not used once the user has typed "nov".
                                it.name.equals(query.trim(), ignoreCase = true) ||
                                    it.aliasName?.equals(query.trim(), ignoreCase = true) == true
                            } ?: results.singleOrNull()?.takeIf { resultsFor == query }
                            if (match != null) {
                                // The query is cleared whether or not the artist was already
                                // selected, and a duplicate is never added.
                                if (selected.none { it.id == match.id }) selected.add(match)
                                query = ""
                            } else if (query.trim().isNotEmpty() && !searching) {
                                showNewArtist = true
                            }
                        }),
                    )
                    // Caps the list height so a long result set scrolls inside the dialog instead
                    // of stretching it.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                        // Keys are artist ids, so each id may appear only once in results;
                        // LazyColumn rejects duplicate keys.
                        items(results, key = { it.id }) { artist ->
                            val isSelected = selected.any { it.id == artist.id }
                            ListItem(
                                headlineContent = { Text(artist.name) },
                                supportingContent = artist.aliasName?.let { alias ->
                                    { Text(alias) }
                                },
                                leadingContent = {
                                    Checkbox(checked = isSelected, onCheckedChange = { toggle(artist) })
                                },
                                modifier = Modifier.clickable { toggle(artist) },
                            )
                        }
                    }
                    // Unlike the Done action, this opens the create dialog even for an empty
                    // query, which gives a blank name field.
                    TextButton(
                        onClick = { showNewArtist = true },
                    ) {
                        Text("Нов изпълнител")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // Clears the previous message before retrying, so a leftover error never
                        // sits beside a successful save.
                        error = null
                        try {
                            // Replaces the track's whole artist list with the selected ids. An
                            // empty selection is sent as an empty list.
                            repository.setTrackArtists(trackId, selected.map { it.id })
                            onSaved()
                            onDismiss()
                        } catch (e: Exception) {
                            // On failure the dialog stays open with its selection intact, and the
                            // button re-enables in finally.
                            error = e.message
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = !loading && !saving && !loadFailed,
            ) {
                Text("Запази")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) {
                Text("Отказ")
            }
        },
    )
}

@Composable
private fun NewArtistDialog(
    initialName: String,
    onCreate: (name: String, aliasName: String?, bio: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // initialName only seeds the field; the unkeyed remember ignores later changes to it.
    var name by remember { mutableStateOf(initialName) }
    var aliasName by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    // Set on confirm and never cleared here: the parent closes this dialog on both success and
    // failure, and that ends its state.
    var creating by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!creating) onDismiss() },
        title = { Text("Нов изпълнител") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the name is required. It is trimmed before onCreate, while blank alias and
                // bio values become null.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Име*") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = aliasName,
                    onValueChange = { aliasName = it },
                    label = { Text("Псевдоним") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = bio,
                    onValueChange = { bio = it },
                    label = { Text("Описание") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    creating = true
                    onCreate(
                        name.trim(),
                        aliasName.trim().ifEmpty { null },
                        bio.trim().ifEmpty { null },
                    )
                },
                enabled = name.isNotBlank() && !creating,
            ) {
                Text("Създай")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !creating) { Text("Отказ") } },
    )
}
