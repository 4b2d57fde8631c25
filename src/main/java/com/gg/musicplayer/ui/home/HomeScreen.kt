/*
 * Builds the home tab from a HomeViewModel's two rails and hands every play request to the player
 * view-model. The HomeViewModel is created once per PlayerViewModel instance and gets the guest
 * preferences only for guests. Each rail is split into pages of its page size, each page into rows
 * of a fixed column count, and shown in a horizontal pager; tapping a track or play all queues the
 * whole rail, not just the visible page. Guests also get register and login buttons that leave
 * guest mode toward the matching account screen.
 */
package com.gg.musicplayer.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.ui.login.AuthScreen
import com.gg.musicplayer.ui.player.PlayerViewModel
import com.gg.musicplayer.ui.search.SearchResultRow

/**
 * Начален екран: „Бързо набиране“ и „Препоръчани“. Докосната песен се пуска с нейния ред като
 * опашка; гостът вижда бутони за регистрация и вход.
 */
@Composable
fun HomeScreen(
    pvm: PlayerViewModel,
    // One per player view-model: a new session (sign-in, guest) gets fresh rails.
    vm: HomeViewModel = viewModel(key = "home@${System.identityHashCode(pvm)}") {
        // Signed-in users get null guest preferences; guests get the player view-model's.
        HomeViewModel(pvm.repository, if (pvm.isGuest) pvm.guestPrefs else null)
    },
) {
    val state by vm.state.collectAsState()
    // The queue is every id of the rail in its order, with trackId as the one to start from.
    val play = { rail: List<SearchResult>, trackId: Int -> pvm.playFromSection(rail.map { it.id }, trackId) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsHomeScreenKt.appTitle,
                actions = {
                    if (pvm.isGuest) {
                        // Each button leaves guest mode and names the account screen to open.
                        TextButton(onClick = { pvm.leaveGuest(AuthScreen.REGISTER) }, content = ComposableSingletonsHomeScreenKt.registerLabel)
                        TextButton(onClick = { pvm.leaveGuest(AuthScreen.LOGIN) }, content = ComposableSingletonsHomeScreenKt.loginLabel)
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // The spinner shows only while loading with both rails still empty, so a reload keeps
            // the old rails visible.
            if (state.loading && state.quickDial.isEmpty() && state.quickPicks.isEmpty()) {
                CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
            }
            // Quick dial lays each page out two tracks to a row, recommendations one to a row.
            HomeRail("Бързо набиране", state.quickDial, HomeViewModel.QUICK_DIAL_PAGE_SIZE, columns = 2, play)
            HomeRail("Препоръчани", state.quickPicks, HomeViewModel.QUICK_PICKS_PAGE_SIZE, columns = 1, play)
        }
    }
}

/** A rail in pages of [pageSize] tracks, [columns] to a row, with "play all" from its first track. */
@Composable
private fun HomeRail(
    title: String,
    tracks: List<SearchResult>,
    pageSize: Int,
    columns: Int,
    onPlay: (List<SearchResult>, Int) -> Unit,
) {
    // An empty rail draws nothing, not even its title.
    if (tracks.isEmpty()) return
    // For example, 10 tracks with a page size of 4 give pages of 4, 4 and 2.
    val pages = tracks.chunked(pageSize)
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // Play all starts at the rail's first track; the empty check above makes first() safe
        // here.
        TextButton(onClick = { onPlay(tracks, tracks.first().id) }, content = ComposableSingletonsHomeScreenKt.playAllLabel)
    }
    // The page count is read through a lambda, so the pager follows the rail when its size
    // changes.
    HorizontalPager(rememberPagerState { pages.size }) { page ->
        Column {
            // For example, a page of 5 tracks in 2 columns gives rows of 2, 2 and 1, and the last
            // row gets one spacer.
            pages[page].chunked(columns).forEach { row ->
                Row {
                    row.forEach { track ->
                        SearchResultRow(track, Modifier.weight(1f)) { onPlay(tracks, track.id) }
                    }
                    // A short last row keeps its cells at the same width as the full rows.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
