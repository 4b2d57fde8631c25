/*
 * Runs a debounced library search as the query changes and offers a YouTube search only when the
 * library returned nothing for that exact trimmed query. onQueryChange cancels both jobs and
 * resets the YouTube state and libraryEmptyFor, so searchYoutube only proceeds after a finished
 * empty library search for the unchanged query. YouTube results are cached per ViewModel, while
 * the 429 cooldown and the 503 switch live in YoutubeSearchGate and are shared by every instance.
 * Recent searches are read back from RecentSearchesStore after each change.
 */
package com.gg.musicplayer.ui.search

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gg.musicplayer.data.local.RecentSearchesStore
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.network.YtItem
import com.gg.musicplayer.data.repository.MusicRepository

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Two-step search:
 *  1. Library search, debounced while the user types.
 *  2. YouTube search, run on request when the library has nothing for the query.
 *     Results are cached per normalized query, and a local cooldown is kept
 *     after the server answers with 429.
 */
class SearchViewModel(
    private val repository: MusicRepository,
    context: Context,
    private val onUnauthorized: () -> Unit = {},
) : ViewModel() {
    // Its getAll() result seeds recentSearches when the ViewModel is constructed.
    private val recentSearchesStore = RecentSearchesStore(context)

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _results = MutableStateFlow<List<SearchResult>>(emptyList())
    val results: StateFlow<List<SearchResult>> = _results.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _recentSearches = MutableStateFlow(recentSearchesStore.getAll())
    val recentSearches: StateFlow<List<String>> = _recentSearches.asStateFlow()

    private val _ytState = MutableStateFlow<YtSearchState>(YtSearchState.Idle)
    val ytState: StateFlow<YtSearchState> = _ytState.asStateFlow()

    // Non-null when library search found nothing — holds the query string it was empty for
    private val _libraryEmptyFor = MutableStateFlow<String?>(null)
    val libraryEmptyFor: StateFlow<String?> = _libraryEmptyFor.asStateFlow()

    // false once the server has reported YouTube search as unavailable (503)
    private val _ytAvailable = MutableStateFlow(!YoutubeSearchGate.disabled)
    val ytAvailable: StateFlow<Boolean> = _ytAvailable.asStateFlow()

    // Holds only successful 200 responses, keyed by the lowercased normalized query, for the life
    // of this ViewModel.
    private val ytCache = mutableMapOf<String, List<YtItem>>()
    private var searchJob: Job? = null
    private var ytJob: Job? = null

    fun onQueryChange(newQuery: String) {
        _query.value = newQuery
        // Cancelling both jobs before resetting state keeps a request for an older query from
        // writing results after the reset.
        searchJob?.cancel()
        _error.value = null
        ytJob?.cancel()
        _ytState.value = YtSearchState.Idle
        _libraryEmptyFor.value = null

        val trimmed = newQuery.trim()
        // For example, "ab " trims to "ab", which is two characters, so results clear and no
        // request starts.
        if (trimmed.length < 3) {
            _results.value = emptyList()
            _loading.value = false
            return
        }

        searchJob = viewModelScope.launch {
            // Each keystroke cancels the job during this delay, so only a query left unchanged for
            // 350 ms reaches the repository.
            delay(350L) // debounce
            _loading.value = true
            try {
                val searchResults = repository.search(trimmed)
                _results.value = searchResults
                // This is the value searchYoutube compares against the current trimmed query.
                if (searchResults.isEmpty()) _libraryEmptyFor.value = trimmed
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _results.value = emptyList()
                _error.value = "Грешка при търсене: ${e.message ?: e::class.simpleName}"
            } finally {
                _loading.value = false
            }
        }
    }

    /** Searches YouTube for the current query when the library search found nothing for it. */
    fun searchYoutube() {
        val q = _query.value.trim()
        // Any edit since the library search resets libraryEmptyFor to null, so this returns until
        // the new query's library search comes back empty.
        if (_libraryEmptyFor.value != q || q.length < 3) return
        if (YoutubeSearchGate.disabled) { _ytAvailable.value = false; return }
        // Stops a second request while one is running.
        if (_ytState.value is YtSearchState.Loading) return

        // Collapse runs of whitespace and cap the length; the lowercased form is the cache key.
        val normalizedQuery = q.replace(Regex("\\s+"), " ").take(100)
        // For example, "Daft   Punk" becomes "Daft Punk" and the key "daft punk".
        val cacheKey = normalizedQuery.lowercase()

        // A cache hit is served before the cooldown check, so cached queries still show during a
        // 429 block.
        ytCache[cacheKey]?.let {
            _ytState.value = YtSearchState.Results(it)
            return
        }

        // Local cooldown check — don't waste network calls while server is rate-limiting us.
        val now = System.currentTimeMillis()
        if (now < YoutubeSearchGate.blockedUntilMs) {
            // Whole seconds, rounded down and at least 1. For example, 2,500 ms left gives 2 and
            // 300 ms left gives 1.
            val remainingSec = ((YoutubeSearchGate.blockedUntilMs - now) / 1000L).coerceAtLeast(1L)
            val base = YoutubeSearchGate.blockedMessage ?: "Твърде много търсения в YouTube."
            _ytState.value = YtSearchState.Error("$base Опитай пак след $remainingSec сек.")
            return
        }

        ytJob?.cancel()
        _ytState.value = YtSearchState.Loading
        ytJob = viewModelScope.launch {
            val response = try {
                repository.ytSearch(normalizedQuery)
            } catch (e: IOException) {
                _ytState.value = YtSearchState.Error("Няма връзка със сървъра.")
                return@launch
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ytState.value = YtSearchState.Error("Грешка при търсене в YouTube: ${e.message ?: e::class.simpleName}")
                return@launch
            }

            // The body may be null, so each branch falls back to a fixed message.
            val body = response.body
            _ytState.value = when (response.code) {
                200 -> {
                    // A 200 with success not true is shown as an error, and nothing is cached.
                    if (body?.success == true) {
                        val items = body.items ?: emptyList()
                        ytCache[cacheKey] = items
                        YtSearchState.Results(items)
                    } else {
                        YtSearchState.Error(body?.error ?: "Грешка при търсене в YouTube.")
                    }
                }
                // The state goes back to Idle, and handling is left to the callback.
                401 -> {
                    onUnauthorized()
                    YtSearchState.Idle
                }
                429 -> {
                    // retry_after is read as seconds, defaulting to 60. For example, 30 blocks
                    // requests for 30,000 ms from now.
                    val retryAfter = body?.retry_after ?: 60
                    YoutubeSearchGate.blockedUntilMs = System.currentTimeMillis() + (retryAfter * 1000L)
                    // Stored so the local cooldown check can repeat the server's wording. It
                    // becomes null when the body has no error.
                    YoutubeSearchGate.blockedMessage = body?.error
                    YtSearchState.Error(body?.error ?: "Твърде много търсения в YouTube. Опитай пак по-късно.")
                }
                503 -> {
                    // Turn the feature off for the rest of the process.
                    YoutubeSearchGate.disabled = true
                    _ytAvailable.value = false
                    YtSearchState.Error(body?.error ?: "Търсенето в YouTube не е налично.")
                }
                else ->
                    YtSearchState.Error(body?.error ?: "Грешка при търсене в YouTube (${response.code}).")
            }
        }
    }

    /** Record the current query as a recent search. */
    fun recordCurrentQuery() {
        val q = _query.value.trim()
        // Uses the same three-character minimum as the search itself.
        if (q.length >= 3) {
            recentSearchesStore.add(q)
            // Reads the list back from the store so the flow matches whatever ordering the store
            // keeps.
            _recentSearches.value = recentSearchesStore.getAll()
        }
    }

    fun removeRecentSearch(term: String) {
        recentSearchesStore.remove(term)
        _recentSearches.value = recentSearchesStore.getAll()
    }

    fun clearRecentSearches() {
        recentSearchesStore.clear()
        // Set to empty directly instead of being read back from the store.
        _recentSearches.value = emptyList()
    }
}
