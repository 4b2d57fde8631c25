/*
 * Picks what a signed-in or guest user sees from the player view-model's state: a full-screen
 * spinner or error until the first load succeeds, then the now-playing screen, the settings screen
 * or the tabbed shell. Two flags choose among these in a fixed order: showNowPlaying wins over
 * showSettings, which wins over the tabs. The shell stacks an optional settings button, the
 * selected tab's screen, a mini player for the current track and the bottom navigation bar.
 * Everything here only reads state, flips these flags or forwards taps to the view-model.
 */
package com.gg.musicplayer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gg.musicplayer.ui.common.TrackThumbnail
import com.gg.musicplayer.ui.home.HomeScreen
import com.gg.musicplayer.ui.library.LibraryScreen
import com.gg.musicplayer.ui.player.NowPlayingScreen
import com.gg.musicplayer.ui.player.PlayerViewModel
import com.gg.musicplayer.ui.player.skipNextIcon
import com.gg.musicplayer.ui.search.SearchScreen
import com.gg.musicplayer.ui.settings.SettingsScreen

/**
 * The signed-in or guest app: the first load's progress or error, then home, search and the
 * library (bottom navigation) with a mini player that opens the now-playing screen.
 */
@Composable
fun AppShell(pvm: PlayerViewModel) {
    // Every emission of the view-model's state recomposes the whole shell, including the tab
    // content.
    val state by pvm.state.collectAsState()
    // Later reloads set loading again; only the first one takes the whole screen.
    var firstLoadDone by remember { mutableStateOf(false) }
    // The flag latches: after one load ends with no error it is never set back to false while this
    // composable stays in composition, so a later error leaves the shell in place.
    if (!state.loading && state.error == null) firstLoadDone = true
    // Until then an error replaces the spinner; for example, loading true with error null shows
    // the spinner, and loading false with an error shows the error text.
    if (!firstLoadDone) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val error = state.error
            if (error != null) Text(error, Modifier.padding(24.dp)) else CircularProgressIndicator()
        }
        return
    }

    // Only the tab is kept in saved instance state, so it survives activity recreation, while the
    // now-playing and settings flags start false again.
    var showNowPlaying by remember { mutableStateOf(false) }
    var destination by rememberSaveable { mutableStateOf(Destination.Home) }
    // Composed before both full-screen branches return, so its dialogs are present over
    // now-playing, settings and the tabs alike; a track played from them opens now-playing.
    com.gg.musicplayer.ui.player.PlayerGlobalDialogs(pvm, onTrackPlayed = { showNowPlaying = true })
    // Now-playing replaces everything below, including the mini player and navigation bar, and is
    // checked before settings, so it wins if both flags are set.
    if (showNowPlaying) {
        NowPlayingScreen(pvm, onClose = { showNowPlaying = false })
        return
    }
    var showSettings by remember { mutableStateOf(false) }
    if (showSettings) {
        SettingsScreen(pvm, onClose = { showSettings = false })
        return
    }
    // The shell's own surface, so the window background doesn't show through.
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Guests have no account, so no settings.
            if (!pvm.isGuest) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = { showSettings = true }) { Icon(Icons.Filled.Settings, contentDescription = "Настройки") }
                }
            }
            // The weight gives the tab content all height left over, which pins the mini player
            // and navigation bar to the bottom.
            Box(Modifier.weight(1f)) {
                when (destination) {
                    Destination.Home -> HomeScreen(pvm)
                    Destination.Search -> SearchScreen(pvm, onBack = { destination = Destination.Home })
                    Destination.Library -> LibraryScreen(pvm, onTrackPicked = { showNowPlaying = true })
                }
            }
            // The mini player appears only when currentTrackId matches an entry of trackList; a
            // null id, or an id missing from the list, hides it.
            val current = state.trackList.find { it.id == state.currentTrackId }
            if (current != null) {
                Surface(tonalElevation = 3.dp) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { showNowPlaying = true }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TrackThumbnail(current.id, current.artwork, isCurrent = state.isPlaying)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // A null title falls back to fullTitle, and a null fullTitle to an
                            // empty line.
                            Text(current.title ?: current.fullTitle.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                current.artist.orEmpty(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // These buttons act on playback directly; the inner IconButton takes the
                        // click, so the row's own handler does not also open now-playing.
                        IconButton(onClick = pvm::togglePlayPause) {
                            Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null)
                        }
                        IconButton(onClick = pvm::next) { skipNextIcon() }
                    }
                }
            }
            // One item per enum entry, in declaration order; tapping sets the destination, and the
            // search tab's back action returns to Home.
            NavigationBar {
                Destination.entries.forEach { d ->
                    NavigationBarItem(
                        selected = destination == d,
                        onClick = { destination = d },
                        icon = { Icon(d.icon, contentDescription = null) },
                        label = { Text(d.label) },
                    )
                }
            }
        }
    }
}

/** The shell's destinations, in the bottom navigation's order. */
private enum class Destination(val label: String, val icon: ImageVector) {
    /**
     * The label is the tab's only text, since its icon gets a null content description.
     */
    Home("Начало", Icons.Filled.Home),
    Search("Търсене", Icons.Filled.Search),
    Library("Библиотека", Icons.Filled.LibraryMusic),
}
