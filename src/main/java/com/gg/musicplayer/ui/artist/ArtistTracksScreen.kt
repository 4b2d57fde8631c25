/*
 * Shows the tracks of one or more artists with one tab per artist, and reports the track the user
 * picks through a callback instead of starting playback itself. The selected tab index decides
 * which artist is shown. That artist's id keys a fetch effect, which fills a per-screen cache with
 * the repository's result. The body then picks among four states (error, loading, empty or list)
 * from the cache entry and the error flag. Rows come from ArtistTrackRow, which only formats one
 * track and forwards its click.
 */
package com.gg.musicplayer.ui.artist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.network.ArtistDto
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.ui.common.TrackThumbnail

/**
 * Full-screen view of an artist's tracks.
 *
 * A song may credit several artists; each one gets a tab. Each artist's tracks
 * load on the first selection of their tab and are cached, so switching back is
 * instant. [onPlay] receives the chosen track id and the id of the shown artist.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArtistTracksScreen(
    repository: MusicRepository,
    artists: List<ArtistDto>,
    currentTrackId: Int?,
    playInFlight: Boolean,
    bottomInset: PaddingValues,
    onPlay: (trackId: Int, artistId: Int) -> Unit,
    onClose: () -> Unit,
) {
    // System back closes the screen.
    BackHandler(onBack = onClose)
    // Saved across configuration changes, so the chosen tab survives rotation; it is an index into
    // artists, not an artist id.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Falls back to the first artist when the saved index no longer fits the list, e.g. selected =
    // 2 with only two artists shows artists[0]; with an empty list the function returns and draws
    // nothing.
    val artist = artists.getOrNull(selected) ?: artists.firstOrNull() ?: return
    // Per-artist cache — switching tabs back doesn't re-hit the network. An entry's
    // absence is what drives the spinner.
    val cache = remember { mutableStateMapOf<Int, List<SearchResult>>() }

    // Manual retry counter — the LaunchedEffect keys on it so Retry re-runs the
    // fetch even though the artist id is unchanged.
    val retry = remember { mutableIntStateOf(0) }

    // Keyed on the artist id, so switching tabs starts with no error shown even if the previous
    // artist's fetch failed.
    var error by remember(artist.id) {
        mutableStateOf(false)
    }
    // Restarts whenever the shown artist or the retry counter changes; switching back to an artist
    // that is already cached returns at once without a network call.
    LaunchedEffect(artist.id, retry.intValue) {
        if (cache.containsKey(artist.id)) return@LaunchedEffect
        // Cleared before the request so that Retry swaps the error message for the spinner while
        // the fetch runs.
        error = false
        try {
            // A null track list is stored as empty, so the tab shows the "no songs" message
            // instead of spinning forever. A thrown exception stores no entry, so the next visit
            // or Retry fetches again.
            cache[artist.id] = repository.artistTracks(artist.id).tracks ?: emptyList()
        } catch (e: Exception) {
            error = true
        }
    }
    val tracks = cache[artist.id] // null = not yet fetched → this tab spins

    // Zero content insets stop the Scaffold from adding system bar padding itself; the bottom
    // space comes from the caller's bottomInset instead.
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The name is kept to one ellipsized line so long names don't push the
                        // subtitle out of the bar.
                        Text(
                            artist.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Alias (when it differs from the name) and genre, joined by a dot.
                        val subtitle = listOfNotNull(
                            artist.aliasName?.takeIf { it.isNotBlank() && it != artist.name },
                            artist.genre?.takeIf { it.isNotBlank() },
                        ).joinToString(" · ")
                        // When the alias is blank or equal to the name and the genre is blank or
                        // missing, the joined string is empty and no second line is drawn; alias
                        // "X" with no genre gives just "X".
                        if (subtitle.isNotEmpty()) {
                            Text(
                                subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        // The back arrow calls the same onClose as the system back gesture.
                        Icon(
                            painterResource(com.gg.musicplayer.R.drawable.ic_toolbar_back), "Назад"
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(bottomInset).fillMaxSize()) {
            // Artist tabs — shown only when the song has 2+ artists.
            if (artists.size > 1) {
                // Scrolls sideways so that many artists keep their full chip width instead of
                // being squeezed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip shows the artist's name and song count; tapping one changes
                    // selected, which changes artist.id and so triggers the fetch effect for that
                    // artist.
                    artists.forEachIndexed { index, member ->
                        FilterChip(
                            selected = index == selected,
                            onClick = { selected = index },
                            label = { Text("${member.name} (${member.songs})", maxLines = 1) },
                        )
                    }
                }
            }
            // Slim progress line while a track is being started.
            if (playInFlight) {
                // Driven by the same flag that disables the rows below, so a second track cannot
                // be picked while one is starting.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Weight makes this box take all height left over by the tabs and progress line, which
            // keeps the footnote at the bottom.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Order matters: a failed fetch leaves no cache entry, so tracks is also null.
                // Checking error first is what lets the failure message win over the spinner.
                when {
                    // Fetch failure with a Retry — bumps the effect's key so the
                    // load reruns.
                    error -> Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Shown only after an exception from the repository call, not for an empty
                        // result.
                        Text(
                            "Грешка при зареждане на песните.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Incrementing the counter changes the effect's key; because a failed
                        // artist has no cache entry, the rerun really fetches.
                        TextButton(
                            onClick = { retry.intValue++ },
                        ) { Text("Опитай пак") }
                    }
                    // The spinner shows for an artist whose fetch has not yet produced a cache
                    // entry.
                    tracks == null ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    // Reached when the repository answered with no tracks or a null list.
                    tracks.isEmpty() -> Text(
                        "Изпълнителят няма песни.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by track id, so ids must be unique within one artist's
                        // list. LazyColumn rejects duplicate keys.
                        items(tracks, key = { it.id }) { result ->
                            ArtistTrackRow(
                                track = result,
                                isCurrent = result.id == currentTrackId,
                                enabled = !playInFlight,
                                onClick = { onPlay(result.id, artist.id) },
                            )
                        }
                    }
                }
            }
            // Footnote pinned to the screen bottom (outside the scrollable list) —
            // explains what choosing a track actually does.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Decorative only, so it has no content description; the text beside it carries
                // the meaning.
                Icon(
                    imageVector = Icons.Outlined.Info,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(
                    modifier = Modifier.width(8.dp)
                )
                // Static text, the same for every artist and tab.
                Text(
                    "Песните на изпълнителя ще заменят съдържанието на „Default“.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * One track row: thumbnail, title and artist, a playing marker for the current
 * track and the duration formatted as M:SS when it is known.
 */
@Composable
private fun ArtistTrackRow(
    track: SearchResult,
    isCurrent: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The current track's row uses the primary container colour pair so the highlight and its text
    // stay matched.
    val containerColor = if (isCurrent)
        MaterialTheme.colorScheme.primaryContainer else
        MaterialTheme.colorScheme.background
    val contentColor = if (isCurrent)
        MaterialTheme.colorScheme.onPrimaryContainer else
        MaterialTheme.colorScheme.onBackground
    // Clicks are turned off while a play request is in flight; the row still draws normally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail also receives isCurrent, so it can mark the playing track itself.
        TrackThumbnail(
            trackId = track.id,
            artwork = track.artwork,
            isCurrent = isCurrent,
        )
        Spacer(Modifier.width(12.dp))
        // Weight lets the text column take the width left after the thumbnail, the marker and the
        // duration, so long titles ellipsize instead of pushing those aside.
        Column(modifier = Modifier.weight(1f)) {
            // Falls back from title to full_title to a fixed placeholder when both are null.
            Text(
                text = track.title ?: track.full_title ?: "Без заглавие",
                style = MaterialTheme.typography.bodyLarge,
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A missing artist becomes an empty string, which still takes one line, so every row
            // keeps the same height.
            Text(
                text = track.artist ?: "",
                style = MaterialTheme.typography.bodySmall,
                color = contentColor.copy(alpha = 0.75f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The equaliser icon appears only on the row matching currentTrackId; with a null current
        // id no row gets it.
        if (isCurrent) {
            Icon(
                imageVector = Icons.Outlined.GraphicEq,
                contentDescription = "В момента свири",
                tint = contentColor,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(18.dp),
            )
        }
        // Duration label; skipped when missing or not positive.
        val dur = track.duration
        if (dur != null && dur > 0) {
            // The duration is converted to whole seconds before splitting into minutes and
            // seconds.
            val total = dur.toInt()
            // No hour field exists: 185 gives 3 and 5, shown as "3:05", while 3725 gives 62 and 5,
            // shown as "62:05".
            val m = total / 60
            val s = total % 60
            Text(
                text = "%d:%02d".format(m, s),
                style = MaterialTheme.typography.labelMedium,
                color = contentColor.copy(alpha = 0.7f),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
