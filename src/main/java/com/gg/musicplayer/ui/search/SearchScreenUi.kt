/*
 * Builds the search screen over a SearchViewModel tied to one PlayerViewModel. The query field
 * feeds the view-model, and the list below follows the query: recent searches when it is blank,
 * library results otherwise. A YouTube section follows the library results only when the library
 * came back empty for exactly the current trimmed text. Library picks go to the player's
 * addTrackAndPlay, and YouTube picks go to convertAndPlayFromYoutube. The progress of those
 * conversions comes back through the player state's ytConversions and is drawn per item by
 * YoutubeResultRow. Voice input goes through the system speech recognizer and arrives as an
 * ordinary query change.
 */
package com.gg.musicplayer.ui.search

// SearchScreen lives in this file, not in SearchScreen.kt: the compiler would give a
// SearchScreen.kt's lambdas the JVM name of the hand-written `ComposableSingletons$SearchScreenKt`.

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.network.YtItem
import com.gg.musicplayer.ui.common.TrackThumbnail
import com.gg.musicplayer.ui.player.PlayerViewModel
import com.gg.musicplayer.ui.player.YtConversion

private typealias S = `ComposableSingletons$SearchScreenKt`

/**
 * Търсене в библиотеката; скорошните търсения при празна заявка, а когато библиотеката няма
 * нищо — търсене в YouTube с конвертиране и пускане.
 */
@Composable
fun SearchScreen(
    pvm: PlayerViewModel,
    onBack: () -> Unit,
    // One per player view-model: a new session starts a fresh search.
    vm: SearchViewModel = run {
        val context = LocalContext.current
        // The application context is passed rather than the activity, because the view-model can
        // outlive the activity it was created from.
        viewModel(key = "search@${System.identityHashCode(pvm)}") {
            // An unauthorized answer from search is routed to the player's session handling
            // through onSessionInvalid.
            SearchViewModel(pvm.repository, context.applicationContext, onUnauthorized = pvm::onSessionInvalid)
        }
    },
) {
    val query by vm.query.collectAsState()
    val results by vm.results.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val recent by vm.recentSearches.collectAsState()
    val ytState by vm.ytState.collectAsState()
    val libraryEmptyFor by vm.libraryEmptyFor.collectAsState()
    val ytAvailable by vm.ytAvailable.collectAsState()
    // Conversion states are read from the player view-model because the conversions that onConvert
    // starts run there, not in the search view-model.
    val conversions = pvm.state.collectAsState().value.ytConversions

    // The recognizer's best match becomes the query.
    val voiceSearch = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Needs both RESULT_OK and at least one match. A cancelled recognizer, or a result with an
        // empty list, leaves the query as it was.
        if (result.resultCode == Activity.RESULT_OK && spoken != null) vm.onQueryChange(spoken)
    }
    // Remembered per view-model, so the rows are handed the same callback instance on every
    // recomposition.
    val onTrackSelected = remember(pvm) { { result: SearchResult -> pvm.addTrackAndPlay(result.id) } }
    // Both the video id and the page URL of the chosen item are passed to the player.
    val onConvert = remember(pvm) { { item: YtItem -> pvm.convertAndPlayFromYoutube(item.video_id, item.url) } }
    val onRecentClick = remember(vm) { { term: String -> vm.onQueryChange(term) } }
    val onRecentRemove = remember(vm) { { term: String -> vm.removeRecentSearch(term) } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = S.backIcon.composable)
            // The change handler is a SearchQueryChange remembered per vm, so the field keeps one
            // callback instance.
            TextField(
                value = query,
                onValueChange = remember(vm) { SearchQueryChange(vm) },
                modifier = Modifier.weight(1f),
                placeholder = S.searchPlaceholder.composable,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The trailing slot swaps: a clear button while there is text, and a
                        // microphone button while the field is empty.
                        IconButton(onClick = { vm.onQueryChange("") }, content = S.clearIcon.composable)
                    } else {
                        // Free-form language model, so the recognizer is not limited to short
                        // commands.
                        IconButton(
                            onClick = {
                                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                // A device without a speech recognizer has nothing to start.
                                try { voiceSearch.launch(intent) } catch (e: ActivityNotFoundException) { }
                            },
                            content = S.voiceSearchIcon.composable,
                        )
                    }
                },
                singleLine = true,
            )
        }
        // The bar shows only while the view-model reports loading; results already shown stay
        // below it.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }

        LazyColumn(Modifier.weight(1f)) {
            // A blank query, including one of only spaces, shows recent searches or nothing at
            // all. It returns before the library and YouTube sections are added.
            if (query.isBlank()) {
                if (recent.isNotEmpty()) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Скорошни търсения", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            TextButton(onClick = vm::clearRecentSearches) { Text("Изчисти всички") }
                        }
                    }
                    // The term itself is passed as the key selector. The content type wraps a
                    // default that answers null for every item.
                    items(
                        count = recent.size,
                        key = RecentSearchesKey({ it }, recent),
                        contentType = RecentSearchesContentType(RecentSearchesDefaultContentType, recent),
                    ) { index -> RecentSearchesItem(recent, onRecentClick, onRecentRemove).invoke(this, index) }
                }
                return@LazyColumn
            }
            // Library results pass their id as the key selector; an empty results list adds no
            // rows but still reaches the YouTube check.
            items(
                count = results.size,
                key = SearchResultsKey({ it.id }, results),
                contentType = SearchResultsContentType(SearchResultsDefaultContentType, results),
            ) { index -> SearchResultItem(results, vm, onTrackSelected)(this, index) }

            // YouTube only for the text the library just came back empty for.
            if (libraryEmptyFor != query.trim()) return@LazyColumn
            // Reached only when libraryEmptyFor equals the trimmed query. With query "abba " and
            // libraryEmptyFor "abba" the section shows; typing one more letter hides it until the
            // library answers empty for the new text.
            when (val yt = ytState) {
                // In the idle state the search button appears only when ytAvailable; otherwise the
                // section adds nothing.
                YtSearchState.Idle -> if (ytAvailable) item {
                    OutlinedButton(onClick = vm::searchYoutube, modifier = Modifier.padding(16.dp), content = S.searchYoutubeButton)
                }
                YtSearchState.Loading -> item(content = S.youtubeLoadingRow)
                is YtSearchState.Error -> item {
                    // The error text, with a retry that calls the same searchYoutube as the first
                    // attempt.
                    Column(Modifier.padding(16.dp)) {
                        Text(yt.message, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = vm::searchYoutube, content = S.tryAgainLabel)
                    }
                }
                is YtSearchState.Results -> {
                    // A header row, then one row per item with video_id as the key selector. Each
                    // row is built with the full conversions collection and the shared onConvert.
                    item(content = S.youtubeResultsHeader)
                    items(
                        count = yt.items.size,
                        key = YoutubeFallbackKey({ it.video_id }, yt.items),
                        contentType = YoutubeFallbackContentType(YoutubeFallbackDefaultContentType, yt.items),
                        itemContent = { index -> YoutubeFallbackItemContent(yt.items, conversions, onConvert)(this, index) },
                    )
                }
            }
        }
    }
}

/** A library result: thumbnail, title and artist. */
@Composable
internal fun SearchResultRow(result: SearchResult, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    // The caller's modifier comes first, so the click area and padding are added on top of its
    // size; the default fills the width.
    Row(
        modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TrackThumbnail(result.id, result.artwork)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title falls back to full_title, then to empty text, so a row always has a first
            // line.
            Text(result.title ?: result.full_title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                result.artist.orEmpty(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A YouTube result: title, channel, "convert and play" with the conversion's state, and the link. */
@Composable
internal fun YoutubeResultRow(item: YtItem, conversion: YtConversion?, onConvert: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            item.channel?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // While the conversion runs, progress and stage replace the button, so the row offers
            // no second start. Once it stops, any error shows above the button, and the button
            // starts a conversion again.
            if (conversion?.running == true) {
                // progress is a percentage: 25 fills a quarter of the bar.
                LinearProgressIndicator({ conversion.progress / 100f }, Modifier.fillMaxWidth().padding(top = 4.dp))
                conversion.stage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            } else {
                conversion?.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                TextButton(onClick = onConvert, content = S.convertAndPlayLabel)
            }
        }
        // Opens the item's URL through the platform URI handler, whatever the conversion state.
        IconButton(onClick = { uriHandler.openUri(item.url) }, content = S.openInYoutubeIcon.composable)
    }
}

// The singletons without a scope hold composable lambdas in their compiled form (composer and
// change flags as arguments); this gives them back their composable type. The cast goes through a
// type parameter, since a cast to a function type checks the arity and a composable lambda has several.
@Suppress("UNCHECKED_CAST")
private fun <F> Any.asComposable(): F = this as F

internal val Function2<Composer, Int, Unit>.composable: @Composable () -> Unit get() = asComposable()
