/*
 * Drives the player screen: it keeps one PlayerUiState flow in step with the PlayerController's
 * playback events, the server's saved state and the user's choices, and copies every playback
 * setting into the shared PlaybackPolicy fields. Construction wires PlaybackPolicy callbacks and
 * connects the controller. Once connected, it runs either the guest load or the signed-in
 * bootstrap, plus background loops: a 500 ms progress ticker for everyone, and, for signed-in
 * users only, handoff polling and queue sync that both pause while music plays or the user is
 * idle. Most server-side actions finish by calling refreshFromServer, which rebuilds the queue
 * through applyLoadedState. Setting changes reach the server through a 2 s debounced save; guests
 * keep theirs in GuestPrefs instead. Separate coroutine flows handle device handoff and MP3
 * conversion jobs, which are polled until they finish or fail.
 */
package com.gg.musicplayer.ui.player

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import android.os.Build
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.model.UserLoadState
import com.gg.musicplayer.data.network.Mp3JobResponse
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.DiscoverEngine
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.playback.PlayerController
import com.gg.musicplayer.ui.login.AuthScreen
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * The context is used only in the constructor and init: the controller gets its application
 * context, and GuestPrefs and the settings SharedPreferences are built from it. onLoggedOut runs
 * after a failed session or a logout, and onLeaveGuest runs when a guest asks for an auth screen.
 */
class PlayerViewModel(
    context: Context,
    val repository: MusicRepository,
    val isGuest: Boolean = false,
    private val onLoggedOut: () -> Unit = {},
    private val onLeaveGuest: (AuthScreen) -> Unit = {}
) : ViewModel() {

    // The one playback controller. Every queue change goes through it, and it is released in
    // onCleared.
    private val controller = PlayerController(context.applicationContext)

    // Guest-side local store, read and written here for discover, shuffle, the last track id and
    // recorded plays.
    val guestPrefs = GuestPrefs(context)

    // Turns player callbacks into state updates. It is added only inside the connect callback in
    // init, and by then _state (declared below) has already been initialized, because property
    // initializers run in declaration order before the init block.
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
            saveStateDebounced()
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // mediaId is parsed as the numeric track id. A missing or non-numeric id yields null,
            // which clears currentTrackId. The position is reset because a new item starts at 0.
            val id = mediaItem?.mediaId?.toIntOrNull()
            _state.value = _state.value.copy(currentTrackId = id, positionMs = 0L)
            saveStateDebounced()
            // Plays are counted only for real track changes. A transition caused by the queue
            // being replaced is skipped, so a reload does not report a play. Guests record the
            // Track object found in trackList, so a track missing from the list is not recorded.
            // Signed-in users report through a launched coroutine so the callback itself does not
            // suspend.
            if (id != null && reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                if (isGuest) {
                    val t = _state.value.trackList.firstOrNull { it.id == id }
                    if (t != null) guestPrefs.recordPlay(t)
                } else {
                    viewModelScope.launch {
                        runCatching { reportPlay(id) }
                    }
                }
            }
        }
    }

    // The single source of UI state. Every update copies the current value, so fields not named in
    // a copy keep their values.
    private val _state = MutableStateFlow(PlayerUiState(isGuest = isGuest))
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    // The pending debounced save. Each saveStateDebounced call cancels it and replaces it.
    private var saveJob: Job? = null

    // reorderMutex makes reorder requests reach the server one at a time. reorderInFlight counts
    // moves that have not yet finished. While that count is above zero, syncOnce returns early, so
    // a sync cannot see the server's old order and overwrite the optimistic local one.
    private val reorderMutex = Mutex()
    private var reorderInFlight = 0
    // One-shot flag for the full-playlist message. applyLoadedState resets it once the list is no
    // longer full.
    private var discoverFullNotified = false
    // Blocks overlapping syncOnce runs from the loop and from the manual sync. Like the other
    // plain vars here, it is used from viewModelScope, which runs on the main thread.
    private var syncInFlight = false

    companion object {
        /**
         * Wait between queue-sync attempts while the player is paused and the user is active.
         */
        private const val QUEUE_SYNC_INTERVAL_MS = 20_000L
        // 10 min without user interaction.
        private const val IDLE_TIMEOUT_MS = 600_000L
        // Interval for polling the handoff state.
        private const val HANDOFF_POLL_INTERVAL_MS = 15_000L
        // Interval for the gated recheck loop.
        private const val GATED_RECHECK_INTERVAL_MS = 1_000L
    }

    // Starts at construction, so the first ten minutes count as active even before any interaction
    // is recorded.
    private var lastInteractionAtMs: Long = System.currentTimeMillis()

    // Ids of incoming handoffs the user dismissed. Polling ignores them for the life of this view
    // model; they are not persisted.
    private val dismissedHandoffIds: MutableSet<Int> = mutableSetOf()

    init {
        // The PlaybackPolicy fields and callbacks are set before the controller connects, so they
        // are in place before any queue is loaded.
        PlaybackPolicy.repository = repository
        PlaybackPolicy.guest = isGuest
        val sharedPreferences: SharedPreferences =
            context.applicationContext.getSharedPreferences("player_settings", Context.MODE_PRIVATE)
        // The stored discover cycle step is kept within 0..7.
        PlaybackPolicy.discoverCycleStep = sharedPreferences.getInt("discover_cycle_step", 0).mod(8)
        // Each new step is written back with apply(). A stored value is read through mod(8) above,
        // so for example -3 comes back as 5 and 10 comes back as 2.
        PlaybackPolicy.onDiscoverCycleStepChanged = { step ->
            sharedPreferences.edit().putInt("discover_cycle_step", step).apply()
        }
        // A track appended by the policy is added to the end of trackList and a save is scheduled.
        // The controller queue is not touched here.
        PlaybackPolicy.onTrackAppended = { track: Track ->
            _state.value = _state.value.copy(trackList = _state.value.trackList + track)
            saveStateDebounced()
        }
        // Repeated full events produce only one message until discoverFullNotified is reset.
        PlaybackPolicy.onPlaylistFull = { notifyPlaylistFullOnce() }
        // Replaces the list in state with the switched playlist and makes its first track current.
        // durationHint is in seconds, so 215.5 becomes 215500 ms. locked == 1 maps to true. The
        // discovery flag is read back from PlaybackPolicy, not from info.
        PlaybackPolicy.onPlaylistSwitched = { info: PlayListInfo, tracks: List<Track> ->
            _state.value = _state.value.copy(
                trackList = tracks,
                currentTrackId = tracks.firstOrNull()?.id,
                positionMs = 0L,
                durationMs = ((tracks.firstOrNull()?.durationHint ?: 0.0) * 1000.0).toLong(),
                activePlaylistId = info.id,
                activePlaylistTitle = info.title,
                activePlaylistLocked = info.locked == 1,
                activePlaylistDiscoveryAllowed = PlaybackPolicy.activePlaylistDiscoveryAllowed
            )
            saveStateDebounced()
        }
        // Everything that needs a working controller waits for this callback. The listener is
        // added before any load, so the first transition caused by setQueue is observed. Player
        // repeat stays off, and the loop and discover behaviors live in PlaybackPolicy instead.
        controller.connect {
            controller.addListener(playerListener)
            controller.setRepeatMode(Player.REPEAT_MODE_OFF)
            // Guests get only the load and the progress ticker: no handoff polling and no queue
            // sync.
            if (isGuest) {
                loadGuest()
                startProgressTicker()
            } else {
                loadInitial()
                startProgressTicker()
                startHandoffPolling()
                startQueueSync()
            }
        }
    }


    /**
     * Marks a user interaction and resets the idle timer.
     */
    fun recordUserInteraction() {
        // Also called by syncQueueWithActiveDevice, so a manual sync counts as activity.
        lastInteractionAtMs = System.currentTimeMillis()
    }

    // True only when strictly more than 600000 ms have passed. For example, an interaction at t =
    // 0 gives false at exactly 600000 ms and true at 600001 ms.
    private fun isIdleTooLong(): Boolean =
        System.currentTimeMillis() - lastInteractionAtMs > IDLE_TIMEOUT_MS

    // Bootstrap with retries. Only an IOException is retried, up to three times after the first
    // try, with waits of 1.5 s, 3 s and 4.5 s (9 s in total). An HttpException ends in a session
    // failure at once. Any other exception shows a load error and stops.
    private fun loadInitial() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            val maxRetries = 3
            var attempt = 0
            var lastError: Throwable? = null
            while (attempt <= maxRetries) {
                try {
                    val load = repository.bootstrap()
                    _state.value = _state.value.copy(
                        playlists = load.playlists,
                        isAdmin = load.user.isAdmin,
                        userName = load.user.name,
                        userEmail = load.user.email,
                        userRole = load.user.role,
                        mp3Enabled = load.config.featureMp3,
                        playlistMaxTracks = load.config.playlistMaxTracks
                    )
                    // The policy gets the track limit and the list order before applyLoadedState,
                    // so the queue built there sees them.
                    PlaybackPolicy.playlistMaxTracks = load.config.playlistMaxTracks
                    PlaybackPolicy.playlistsInOrder = load.playlists
                    applyLoadedState(load.state, null)
                    // Device registration runs as a child coroutine, so it does not hold up the
                    // state update, and its failure is swallowed.
                    launch { registerDeviceSafely() }
                    return@launch
                } catch (e: HttpException) {
                    // Any HTTP error code during bootstrap is treated as an invalid session, not
                    // only 401.
                    handleSessionFailure()
                    return@launch
                } catch (e: IOException) {
                    lastError = e
                    attempt++
                    // Linear backoff: 1.5s, 3s, 4.5s
                    if (attempt <= maxRetries) delay(1500L * attempt)
                } catch (e: Exception) {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = "Грешка при зареждане: ${e.message ?: e::class.simpleName}"
                    )
                    return@launch
                }
            }
            // Reached only after all four attempts failed with IOException, so lastError is set
            // here.
            _state.value = _state.value.copy(
                loading = false,
                error = "Грешка при зареждане: ${lastError?.message ?: lastError?.let { it::class.simpleName }}"
            )
        }
    }


    // Guest load. Each attempt first makes sure a guest session exists, then fetches the guest
    // list. Attempts 1 to 3 wait 1.5 s, 3 s and 4.5 s after a network error, and the fourth has no
    // wait after it.
    private fun loadGuest() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            var lastError: IOException? = null
            // One initial try plus up to three retries with a growing back-off on network errors.
            for (attempt in 1..4) {
                try {
                    NetworkModule.ensureGuestSession()
                    val res = repository.guestList()
                    // A missing max becomes 0, which isPlaylistFull treats as no limit.
                    val maxTracks = res.max ?: 0
                    PlaybackPolicy.playlistMaxTracks = maxTracks
                    // Resets the policy for a guest: no active list id, discovery allowed, no
                    // continuing into other lists, no list order, and discover mode "next".
                    PlaybackPolicy.activePlaylistId = null
                    PlaybackPolicy.activePlaylistDiscoveryAllowed = true
                    PlaybackPolicy.continueOtherList = false
                    PlaybackPolicy.playlistsInOrder = emptyList()
                    PlaybackPolicy.discoverMode = "next"
                    _state.value = _state.value.copy(
                        guestDiscover = guestPrefs.discover,
                        discoverMode = "next",
                        shuffle = guestPrefs.shuffle,
                        playlistMaxTracks = maxTracks,
                    )
                    // Must run after the state copy above, because applyGuestPolicy reads shuffle
                    // and guestDiscover from _state.
                    applyGuestPolicy()
                    val tracks = res.tracks
                    // Resumes at the last track stored in prefs. If that id is not in the list,
                    // indexOfFirst gives -1 and the start is 0. With an empty list, getOrNull
                    // below gives a null current track and a duration of 0.
                    val startIdx = tracks.indexOfFirst { it.id == guestPrefs.lastTrackId }.coerceAtLeast(0)
                    // Starts at position 0 with the last argument false, as applyLoadedState does
                    // when no track was requested.
                    controller.setQueue(tracks, NetworkModule.baseUrl, startIdx, 0L, false)
                    applyEffectiveShuffle()
                    _state.value = _state.value.copy(
                        trackList = tracks,
                        currentTrackId = tracks.getOrNull(startIdx)?.id,
                        positionMs = 0L,
                        durationMs = ((tracks.getOrNull(startIdx)?.durationHint ?: 0.0) * 1000).toLong(),
                        activePlaylistTitle = "Моят списък",
                        loading = false,
                    )
                    return@launch
                } catch (e: IOException) {
                    lastError = e
                    if (attempt <= 3) delay(1500L * attempt)
                } catch (e: Exception) {
                    _state.value = _state.value.copy(
                        loading = false,
                        trackList = emptyList(),
                    )
                    return@launch
                }
            }
            _state.value = _state.value.copy(
                loading = false,
                error = "Грешка при зареждане: ${lastError?.message ?: lastError?.let { it::class.simpleName }}",
            )
        }
    }

    // Derives the guest's end behavior: "discover" only when discover is on and shuffle is off.
    // With discover on and shuffle on, the result is "stop".
    private fun applyGuestPolicy() {
        val s = _state.value
        PlaybackPolicy.shuffle = s.shuffle
        PlaybackPolicy.endBehavior = if (s.guestDiscover && !s.shuffle) "discover" else "stop"
        PlaybackPolicy.discoverMode = "next"
    }

    // Non-guests return at once. The new value is saved to prefs, announced through actionError,
    // and turned into policy. If the result is "discover", it acts right away: on an ended player
    // it runs the queue-end handling, and on the last queue item it looks ahead for the next
    // track.
    fun toggleGuestDiscover() {
        if (!isGuest) return
        val next = !_state.value.guestDiscover
        guestPrefs.discover = next
        _state.value = _state.value.copy(
            guestDiscover = next,
            actionError = if (next) {
                "Автооткриване: включено"
            } else {
                "Автооткриване: изключено"
            },
        )
        applyGuestPolicy()
        if (PlaybackPolicy.endBehavior == "discover") {
            when {
                controller.isEnded -> {
                    controller.rawPlayer()?.let { DiscoverEngine.onQueueEnded(it) }
                }
                isOnLastQueueItem() -> {
                    controller.rawPlayer()?.let { DiscoverEngine.maybeDiscoverAhead(it) }
                }
            }
        }
    }

    fun leaveGuest(screen: AuthScreen = AuthScreen.LOGIN) {
        onLeaveGuest(screen)
    }


    // Reloads the saved state and rebuilds the queue. A given autoPlayTrackId becomes the start
    // track and turns on playback. A non-HTTP failure goes to actionError, not error, so the
    // current list stays on screen.
    private fun refreshFromServer(autoPlayTrackId: Int? = null, startPositionMs: Long = 0L) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val loaded = repository.loadState()
                applyLoadedState(loaded, autoPlayTrackId, startPositionMs)
                reloadPlaylistsSafely()
            } catch (e: HttpException) {
                handleSessionFailure()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    actionError = "Грешка при обновяване: ${e.message ?: e::class.simpleName}",
                )
            }
        }
    }

    private fun applyLoadedState(loaded: UserLoadState, autoPlayTrackId: Int?, startPositionMs: Long = 0L) {
        // Missing extra settings fall back to no shuffle, "stop" and no continuation. A discover
        // mode outside the five known values becomes "similar".
        val shuffle = loaded.extra?.shuffle ?: false
        val endBehavior = loaded.extra?.endBehavior ?: "stop"
        val continueOtherList = loaded.extra?.continueOtherList ?: false
        val discoverMode = loaded.extra?.discoverMode
            ?.takeIf { it in setOf("similar", "random", "next", "prev", "cycle") } ?: "similar"
        PlaybackPolicy.shuffle = shuffle

        // The active playlist's is_discovery_allow decides whether "discover" applies here;
        // "discover" on a list that doesn't allow it falls back to "stop".
        // An unknown flag counts as allowed.
        val discoveryAllowed = loaded.playList?.is_discovery_allow ?: 1
        // Example: a saved "discover" on a list with is_discovery_allow = 0 gives "stop" as the
        // effective behavior. The raw endBehavior is kept to trigger the warning at the end.
        val allowed = discoveryAllowed != 0
        val effective = if (endBehavior == "discover" && !allowed) "stop" else endBehavior
        PlaybackPolicy.endBehavior = effective
        PlaybackPolicy.continueOtherList = continueOtherList
        PlaybackPolicy.discoverMode = discoverMode
        PlaybackPolicy.activePlaylistDiscoveryAllowed = allowed
        _state.value = _state.value.copy(
            shuffle = shuffle,
            endBehavior = effective,
            discoverMode = discoverMode,
            activePlaylistDiscoveryAllowed = allowed,
            continueOtherList = continueOtherList,
        )

        // A requested track wins over the saved current track. A null target matches nothing, and
        // an id not in the list falls back to index 0.
        val startIndex = run {
            val target = autoPlayTrackId ?: loaded.currentTrackId
            val idx = loaded.trackList.indexOfFirst { target != null && it.id == target }
            if (idx >= 0) idx else 0
        }

        // Clamp the resume point to 3s before the track's end when its hinted duration is known.
        val resumeDur = loaded.trackList.getOrNull(startIndex)?.durationHint
            ?.let { (it * 1000).toLong() } ?: 0L
        // Example: a durationHint of 200.0 gives 200000 ms, so a start of 199500 becomes 197000.
        // At 3 s or shorter, or when the duration is unknown, only a negative start is raised to
        // 0.
        val startPos = if (resumeDur > 3_000L) startPositionMs.coerceIn(0L, resumeDur - 3_000L)
            else startPositionMs.coerceAtLeast(0L)

        // Playback starts by itself only when a specific track was requested.
        controller.setQueue(loaded.trackList, NetworkModule.baseUrl, startIndex, startPos, autoPlayTrackId != null)
        // Re-apply the effective shuffle to the new queue.
        applyEffectiveShuffle()

        // The policy's active list is set after the new queue is in place.
        PlaybackPolicy.activePlaylistId = loaded.activePlaylistId
        val cur = loaded.trackList.getOrNull(startIndex)
        _state.value = _state.value.copy(
            loading = false,
            trackList = loaded.trackList,
            currentTrackId = cur?.id,
            activePlaylistId = loaded.activePlaylistId,
            activePlaylistTitle = loaded.playList?.title,
            activePlaylistLocked = (loaded.playList?.locked ?: 0) == 1,
            positionMs = startPos,
            durationMs = ((cur?.durationHint ?: 0.0) * 1000).toLong(),
        )
        // Once the list has room again, the next full event is reported.
        if (!isPlaylistFull()) discoverFullNotified = false
        // Schedules a save so the server stores the downgraded "stop" in place of "discover".
        if (endBehavior == "discover" && !allowed) {
            _state.value = _state.value.copy(
                actionError = "„Автооткриване“ е изключено за този списък — режимът е свален на „Спри“."
            )
            saveStateDebounced()
        }
    }

    // If the fetch fails, the function returns quietly and the old list stays.
    private suspend fun reloadPlaylistsSafely() {
        val playlists = try { repository.playlists() } catch (e: Exception) { return }
        try {
            _state.value = _state.value.copy(playlists = playlists)
            PlaybackPolicy.playlistsInOrder = playlists
        } catch (e: Exception) { /* playlist list is best-effort */ }
    }

    /**
     * Switch to another playlist and reload from the server.
     * Switching to the list we're already on is a no-op.
     */
    fun switchToPlaylist(listId: Int) {
        // The repository switch runs first; refreshFromServer handles its own errors, so this
        // catch covers the switch call.
        if (listId == _state.value.activePlaylistId) return
        viewModelScope.launch {
            try {
                repository.switchPlaylist(listId)
                refreshFromServer()
            } catch (e: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при смяна на плейлиста.")
            }
        }
    }

    /**
     * Make [listId] the active playlist (if it isn't already), then reload it
     * from the server starting on [trackId].
     */
    fun openPlaylistAndPlay(listId: Int, trackId: Int) {
        // Skips the switch when listId is already active. Passing trackId makes the reload start
        // on that track and play it.
        viewModelScope.launch {
            try {
                if (_state.value.activePlaylistId != listId) {
                    repository.switchPlaylist(listId)
                }
                refreshFromServer(trackId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при зареждане на песента.")
            }
        }
    }

    /**
     * The session is no longer valid: log out and drop back to the login screen.
     * Guests have no session to drop.
     */
    private fun handleSessionFailure() {
        // Stops here for guests. Otherwise the network session is logged out, the error shown, and
        // the callback fired last.
        if (isGuest) return
        NetworkModule.logout()
        _state.value = _state.value.copy(
            loading = false,
            error = "Сесията е невалидна. Влез отново.",
        )
        onLoggedOut()
    }

    /**
     * Sign out. Guest mode has no session to drop: back to the login screen instead.
     */
    fun logout() {
        // Guests leave to the login screen without touching the network session.
        if (isGuest) {
            onLeaveGuest(AuthScreen.LOGIN)
            return
        }
        NetworkModule.logout()
        onLoggedOut()
    }

    /** Ticks the seek bar / time. */
    private fun startProgressTicker() {
        // Runs for the life of viewModelScope. Every 500 ms it copies the controller's position
        // and duration into state, replacing any value set by seekTo.
        viewModelScope.launch {
            while (true) {
                delay(500)
                _state.value = _state.value.copy(
                    positionMs = controller.currentPositionMs(),
                    durationMs = controller.durationMs(),
                )
            }
        }
    }

    // The interval is picked before the wait, and the condition is checked again after it.
    // Example: while playing, each pass waits 1 s, so a sync runs within about a second of a
    // pause. While paused and active, each pass waits 20 s.
    private fun startQueueSync() {
        viewModelScope.launch {
            // Докато се свири или потребителят отсъства, състоянието се проверява
            // всяка секунда без синхронизиране; иначе синхронизираме на 20 секунди.
            while (true) {
                val quick = _state.value.isPlaying || isIdleTooLong()
                delay(if (quick) GATED_RECHECK_INTERVAL_MS else QUEUE_SYNC_INTERVAL_MS)
                if (!_state.value.isPlaying && !isIdleTooLong()) syncOnce(manual = false)
            }
        }
    }

    /** Една итерация на синхронизацията на опашката с активния списък. Пропуска се,
     *  докато има зареждане, друга синхронизация или неприключено пренареждане. */
    private suspend fun syncOnce(manual: Boolean = false) {
        // Skips silently, even for a manual sync, while loading, during another sync, or while
        // reorders are pending. Without an active list, only a manual sync shows a message.
        val current = _state.value
        if (current.loading || syncInFlight || reorderInFlight > 0) return
        val activePlaylistId = current.activePlaylistId
        if (activePlaylistId == null) {
        if (manual) _state.value = _state.value.copy(actionError = "Няма активен списък за синхронизиране.")
        return
    }
        // Set before the first suspension and cleared in finally, so every return inside the try
        // also clears it.
        syncInFlight = true
        try {
            // Плейлистите се опресняват, ако са се променили.
            try {
                // The playlist refresh replaces the list only when the fetched one differs by !=.
                val freshPlaylists = repository.playlists()
                if (freshPlaylists != _state.value.playlists) {
                    _state.value = _state.value.copy(playlists = freshPlaylists)
                    PlaybackPolicy.playlistsInOrder = freshPlaylists
                }
            } catch (_: Exception) { /* грешка при плейлистите не спира синхронизацията */ }

            // Евтина проверка: първо се сравняват само id-тата.
            val freshIds = try {
                repository.playlistTrackIds(activePlaylistId)
            } catch (e: Exception) {
                if (manual) _state.value = _state.value.copy(actionError = "Грешка при синхронизиране.")
                return
            }
            // Order counts: the same ids in another order differ, which leads to a full fetch.
            val localIds = _state.value.trackList.map { it.id }
            if (freshIds != localIds) {
                val tracks = try {
                    repository.playlistTracks(activePlaylistId)
                } catch (e: Exception) {
                    if (manual) _state.value = _state.value.copy(actionError = "Грешка при синхронизиране.")
                    return
                }
                reconcileActiveList(tracks)
                if (manual) _state.value = _state.value.copy(actionError = "Опашката е синхронизирана с активното устройство.")
            } else if (manual) {
                _state.value = _state.value.copy(actionError = "Опашката вече е синхронизирана.")
            }
        } finally {
            syncInFlight = false
        }
    }

    // Manual entry point. It counts as interaction, and its outcome messages appear only because
    // manual is true.
    fun syncQueueWithActiveDevice() {
        recordUserInteraction()
        viewModelScope.launch { syncOnce(manual = true) }
    }

    /** Приравнява локалната опашка към сървъра. Ако сървърът само е добавил песни
     *  в края, те се добавят без прекъсване; иначе опашката се подменя, като текущата
     *  песен и позицията се запазват, ако тя още е в списъка. Локалните обекти на
     *  песните се пазят за непроменените id-та. */
    private fun reconcileActiveList(serverTracks: List<Track>) {
        // Returns early when the ids already match in order.
        val serverIds = serverTracks.map { it.id }
        val localTracks = _state.value.trackList
        val localIds = localTracks.map { it.id }
        if (serverIds == localIds) return

        // Запазваме локалните обекти за вече познатите id-та.
        val localById = localTracks.associateBy { it.id }
        // Keeps the server's order but reuses the local Track objects for ids already known.
        val merged = serverTracks.map { localById[it.id] ?: it }
        // The current track and play state are read from the controller before the queue changes.
        val currentId = controller.currentTrackId()
        val wasPlaying = controller.playWhenReady()

        // Само добавяне в края → append, без да прекъсваме текущата песен.
        if (serverIds.size > localIds.size && serverIds.take(localIds.size) == localIds) {
            for (t in merged.drop(localIds.size)) controller.appendTrack(t, NetworkModule.baseUrl)
            _state.value = _state.value.copy(trackList = merged)
            return
        }

        // Иначе — пълна подмяна на опашката.
        val inServer = currentId != null && serverIds.contains(currentId)
        // If the current track survives, it keeps its new index and its position. Otherwise the
        // old index is clamped to the server list. Example: local [1,2,3,4] playing 4 (index 3)
        // and server [1,2] give index 1 from 0 ms. An empty server list gives index 0 and no
        // playback.
        val newIndex = if (inServer) {
            serverIds.indexOf(currentId)
        } else {
            localIds.indexOf(currentId).takeIf { it >= 0 }
                ?.coerceAtMost(serverIds.lastIndex.coerceAtLeast(0)) ?: 0
        }
        val startMs = if (inServer) controller.currentPositionMs() else 0L
        controller.setQueue(merged, NetworkModule.baseUrl, newIndex, startMs, wasPlaying && serverIds.isNotEmpty())
        applyEffectiveShuffle()
        // currentTrackId is taken from the server id at the chosen index, which is null for an
        // empty list.
        _state.value = _state.value.copy(trackList = merged, currentTrackId = serverIds.getOrNull(newIndex))
        saveStateDebounced()
    }

    // Runs for signed-in users only. Only a 401 stops the loop; every other failure waits for the
    // next pass.
    private fun startHandoffPolling() {
        viewModelScope.launch {
            while (true) {
                // While playing or idle too long no request is made, so the state is
                // checked again after 1 s; otherwise the server is polled every 15 s.
                val fast = _state.value.isPlaying || isIdleTooLong()
                delay(if (fast) GATED_RECHECK_INTERVAL_MS else HANDOFF_POLL_INTERVAL_MS)
                if (_state.value.isPlaying || isIdleTooLong()) continue // skip polls while actively playing or idle too long
                // No polling while a sent handoff is pending or an incoming one is shown, so a
                // shown offer is never replaced.
                if (_state.value.handoffSentId != null ||
                    _state.value.incomingHandoff != null
                ) continue
                try {
                    val hf = repository.pollHandoff()
                    // Dismissed offers are ignored, even if the server keeps returning them.
                    if (hf != null && hf.id !in dismissedHandoffIds) {
                        _state.value = _state.value.copy(incomingHandoff = hf)
                    }
                } catch (e: HttpException) {
                    // 401: the session is no longer valid — stop polling.
                    if (e.code() == 401) {
                        handleSessionFailure()
                        return@launch
                    }
                    // Any other HTTP error: try again on the next tick.
                } catch (_: Exception) {
                    // Any other failure: try again on the next tick.
                }
            }
        }
    }

    // The picker opens at once with a loading flag. A failure closes it again and shows a message.
    fun openDevicePicker() {
        _state.value = _state.value.copy(showDevicePicker = true, loadingDevices = true)
        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(devices = repository.devices(), loadingDevices = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    showDevicePicker = false,
                    loadingDevices = false,
                    actionError = "Не успяхме да заредим устройствата."
                )
            }
        }
    }

    fun closeDevicePicker() {
        _state.value = _state.value.copy(showDevicePicker = false)
    }

    // The state snapshot is taken before launch, but the position is read when the request is
    // built. The position is sent in seconds, so 83500 ms becomes 83.5. The index is null when the
    // track is not in the snapshot's list.
    fun handoffTo(deviceId: String) {
        val snap = _state.value
        // The controller's track wins; the state's track is the fallback.
        val currentId = controller.currentTrackId() ?: snap.currentTrackId
        viewModelScope.launch {
            try {
                val id = repository.createHandoff(
                    deviceId,
                    currentId,
                    controller.currentPositionMs() / 1000.0,
                    snap.activePlaylistId,
                    snap.trackList.indexOfFirst { it.id == currentId }
                        .takeIf { it >= 0 },
                    snap.shuffle,
                    snap.endBehavior,
                    snap.discoverMode,
                    snap.continueOtherList
                )
                if (id == null) {
                    // No handoff id: no pause, local playback continues.
                    _state.value = _state.value.copy(
                        showDevicePicker = false,
                        actionError = "Прехвърлянето не бе прието от сървъра."
                    )
                } else {
                    // Only for a created handoff: pause and mark it as sent.
                    controller.pause()
                    _state.value = _state.value.copy(showDevicePicker = false, handoffSentId = id)
                }
            } catch (e: Exception) {
                // Any failure: no pause, local playback continues.
                _state.value = _state.value.copy(
                    showDevicePicker = false,
                    actionError = "Грешка при прехвърлянето."
                )
            }
        }
    }

    // Does nothing without a sent handoff. A false result or an exception means the other device
    // already took over. Only a successful cancel resumes local playback and clears the message.
    fun undoHandoff() {
        val id = _state.value.handoffSentId ?: return
        viewModelScope.launch {
            val ok = try { repository.cancelHandoff(id) } catch (e: Exception) { false }
            _state.value = _state.value.copy(
                handoffSentId = null,
                actionError = if (!ok) "Другото устройство вече пое слушането." else null
            )
            if (ok) controller.play() // handoff cancelled → resume local playback
        }
    }

    // Clears the sent marker without calling the server.
    fun clearHandoffSent() { _state.value = _state.value.copy(handoffSentId = null) }

    // Claims the offer first; if the claim is lost, the offer just disappears. Each setting is
    // applied only when the offer carries it, and an unknown discover mode is ignored. The list is
    // switched if needed, and the reload starts on the offered track at its position, converted
    // from seconds, so 42.7 becomes 42700 ms.
    fun acceptIncomingHandoff() {
        val handoff = _state.value.incomingHandoff ?: return
        viewModelScope.launch {
            try {
                val claimed = repository.claimHandoff(handoff.id)
                if (!claimed) {
                    _state.value = _state.value.copy(incomingHandoff = null)
                    return@launch
                }
                handoff.shuffle?.let { mode ->
                    _state.value = _state.value.copy(shuffle = mode)
                    PlaybackPolicy.shuffle = mode
                }
                handoff.endBehavior?.let { b ->
                    _state.value = _state.value.copy(endBehavior = b)
                    PlaybackPolicy.endBehavior = b
                }
                handoff.discoverMode?.let { dm ->
                    if (dm in setOf("similar", "random", "next", "prev", "cycle")) {
                        _state.value = _state.value.copy(discoverMode = dm)
                        PlaybackPolicy.discoverMode = dm
                    }
                }
                handoff.continueOtherList?.let { c ->
                    _state.value = _state.value.copy(continueOtherList = c)
                    PlaybackPolicy.continueOtherList = c
                }
                applyEffectiveShuffle()
                handoff.playlistId?.let { plId ->
                    if (plId != _state.value.activePlaylistId) {
                        repository.switchPlaylist(plId)
                    }
                }
                _state.value = _state.value.copy(incomingHandoff = null)
                refreshFromServer(handoff.trackId, ((handoff.position ?: 0.0) * 1000).toLong())
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    actionError = "Грешка при поемане на слушането.",
                    incomingHandoff = null,
                )
            }
        }
    }

    // The id is remembered so polling does not bring the same offer back.
    fun dismissIncomingHandoff() {
        _state.value.incomingHandoff?.let { dismissedHandoffIds.add(it.id) }
        _state.value = _state.value.copy(incomingHandoff = null)
    }

    // Opening clears the previous error but keeps any running progress.
    fun openMp3Dialog() {
        _state.value = _state.value.copy(showMp3Dialog = true, mp3Error = null)
    }

    // Only hides the dialog. A running conversion keeps going and keeps updating state.
    fun closeMp3Dialog() {
        _state.value = _state.value.copy(showMp3Dialog = false)
    }

    // Стартира конвертирането на линк към MP3.
    fun convertMp3(url: String) {
        val u = url.trim()
        if (u.isBlank() || _state.value.mp3Converting) return
        _state.value = _state.value.copy(
            mp3Converting = true,
            mp3Progress = 0,
            mp3Stage = "Стартиране…",
            mp3Error = null,
        )
        viewModelScope.launch {
            try {
                val result = repository.convertMp3(u)
                if (!result.success && result.status != "done") {
                    _state.value = _state.value.copy(
                        mp3Converting = false,
                        mp3Error = result.error ?: "Неуспешно стартиране на конвертирането.",
                    )
                    return@launch
                }
                if (result.status == "done") {
                    onMp3Done(result)
                    return@launch
                }
                val jobId = result.job_id
                if (jobId == null) {
                    _state.value = _state.value.copy(
                        mp3Converting = false,
                        mp3Error = "Сървърът не върна job id.",
                    )
                    return@launch
                }
                pollMp3(jobId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    mp3Converting = false,
                    mp3Error = "Грешка при конвертирането: ${e.message ?: e::class.simpleName}",
                )
            }
        }
    }

    // Проверява статуса на задачата на всеки 2.5 s, докато приключи или се провали;
    // грешките при заявката за статус се пропускат и проверката се повтаря.
    private suspend fun pollMp3(jobId: String) {
        while (true) {
            delay(2500)
            val s = try {
                repository.mp3Status(jobId)
            } catch (_: Exception) {
                continue
            }
            _state.value = _state.value.copy(
                mp3Progress = s.progress,
                mp3Stage = s.stage,
            )
            when (s.status) {
                "done" -> {
                    onMp3Done(s)
                    return
                }
                "error" -> {
                    _state.value = _state.value.copy(
                        mp3Converting = false,
                        mp3Error = s.error ?: "Конвертирането се провали.",
                    )
                    return
                }
            }
        }
    }

    // Sets progress to 100 and shows the outcome. A full list stops here. Otherwise the playlists
    // reload, and the queue reloads only if the target list is the active one.
    private fun onMp3Done(result: Mp3JobResponse) {
        val title = result.song?.title ?: "Песента"
        val listName = result.defaultListName ?: "Default"
        _state.value = _state.value.copy(
            mp3Converting = false,
            mp3Progress = 100,
            mp3Stage = null,
            actionError = if (result.playlistFull) {
                "„$title“ е готова, но „$listName“ е пълен — не е добавена автоматично."
            } else {
                "„$title“ е добавена в „$listName“."
            },
        )
        if (result.playlistFull) return
        viewModelScope.launch {
            reloadPlaylistsSafely()
            if (_state.value.activePlaylistId != null && _state.value.activePlaylistId == result.defaultListId) {
                refreshFromServer()
            }
        }
    }

    // Public entry to the same logout path used internally.
    fun onSessionInvalid() {
        handleSessionFailure()
    }

    /**
     * Has the backend convert a YouTube video to MP3 and polls the job's status
     * until it finishes or fails.
     */
    fun convertAndPlayFromYoutube(videoId: String, url: String) {
        if (_state.value.ytConversions[videoId]?.running == true) return
        updateYtConversion(videoId, YtConversion(stage = "Изпращане към конвертора…"))
        viewModelScope.launch {
            try {
                val started = try {
                    repository.startMp3Conversion(url)
                } catch (e: IOException) {
                    failYtConversion(videoId, "Няма връзка със сървъра.")
                    return@launch
                }
                if (started.code == 401) {
                    handleSessionFailure()
                    return@launch
                }
                if (started.code == 429) {
                    failYtConversion(videoId, "Твърде много заявки. Опитайте пак след малко.")
                    return@launch
                }
                val first = started.body
                if (first == null || !first.success) {
                    failYtConversion(
                        videoId,
                        first?.error ?: "Грешка ${started.code}",
                    )
                    return@launch
                }
                // The backend may answer "done" to the very first call.
                if (first.status == "done") {
                    onYtConversionDone(videoId, first)
                    return@launch
                }
                val jobId = first.job_id
                if (jobId == null) {
                    failYtConversion(videoId, "Конверторът не върна номер на задача.")
                    return@launch
                }
                updateYtConversion(videoId, YtConversion(progress = first.progress, stage = ytStageText(first)))
                var delayMs = 2_500L
                while (true) {
                    delay(delayMs)
                    val polled = try {
                        repository.mp3ConversionStatus(jobId)
                    } catch (e: IOException) {
                        // the backend keeps working; a passing error is not reported each time
                        delayMs = 4_000L
                        continue
                    }
                    delayMs = 2_500L
                    if (polled.code == 401) {
                        handleSessionFailure()
                        return@launch
                    }
                    val result = polled.body ?: continue
                    when {
                        result.status == "done" && result.success -> {
                            onYtConversionDone(videoId, result)
                            return@launch
                        }
                        result.status == "error" || !result.success -> {
                            failYtConversion(
                                videoId,
                                result.error ?: "Възникна грешка при конвертирането.",
                            )
                            return@launch
                        }
                        else -> {
                            updateYtConversion(videoId, YtConversion(progress = result.progress, stage = ytStageText(result)))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // La cancelación se propaga sin marcar la conversión como fallida.
                throw e
            } catch (e: Exception) {
                failYtConversion(videoId, "Грешка при конвертирането: ${e.message ?: e::class.simpleName}")
            }
        }
    }

    // A queued job shows the same sending text as the start. Otherwise the server's stage is
    // shown, which may be null.
    private fun ytStageText(result: Mp3JobResponse): String? =
        when {
            result.status == "queued" -> "Изпращане към конвертора…"
            else -> result.stage
        }

    // A null conversion removes the video's entry; otherwise the entry is added or replaced.
    private fun updateYtConversion(videoId: String, conversion: YtConversion?) {
        val current = _state.value.ytConversions
        _state.value = _state.value.copy(
            ytConversions = if (conversion == null) current - videoId else current + (videoId to conversion),
        )
    }

    // The entry stays with running = false and its error, so the video can show it, and the
    // message also goes to actionError.
    private fun failYtConversion(videoId: String, message: String) {
        updateYtConversion(videoId, YtConversion(running = false, error = message))
        _state.value = _state.value.copy(actionError = message)
    }

    // Removes the entry and reports the result. When the song is in the target list, the list is
    // switched if needed and the song starts playing; otherwise only the active list is refreshed.
    // ytConversionDone is stamped with nanoTime, so each completion is a new value, because
    // StateFlow drops a value equal to the current one.
    private suspend fun onYtConversionDone(videoId: String, response: Mp3JobResponse) {
        updateYtConversion(videoId, null)
        val title = response.song?.title ?: "Песента"
        val listName = response.defaultListName ?: "Default"
        var played = false
        if (response.playlistFull) {
            _state.value = _state.value.copy(
                actionError = "„$title“ е конвертирана, но „$listName“ достигна максималния брой песни — не е добавена автоматично.",
            )
        } else {
            _state.value = _state.value.copy(
                actionError = "Готово: „$title“ е добавена в „$listName“.",
            )
            val listId = response.defaultListId
            val songId = response.songId
            if (listId != null) {
                /* Грешка при четене на листа се третира като „песента не е в листа“. */
                val songInList = songId != null && try {
                    repository.playlistTracks(listId).any { it.id == songId }
                } catch (e: Exception) {
                    false
                }
                if (!songInList) {
                    if (_state.value.activePlaylistId == listId) refreshFromServer()
                } else {
                    try {
                        if (_state.value.activePlaylistId != listId) repository.switchPlaylist(listId)
                        refreshFromServer(songId)
                        played = true
                    } catch (e: Exception) {
                        _state.value = _state.value.copy(actionError = "Грешка при пускане на песента.")
                    }
                }
            }
            reloadPlaylistsSafely()
        }
        _state.value = _state.value.copy(
            ytConversionDone = YtConversionDone(System.nanoTime(), played),
        )
    }

    // Jumps within the current queue; nothing is loaded from the server.
    fun playTrack(trackId: Int) {
        controller.playAtId(trackId)
    }

    fun togglePlayPause() {
        controller.playPause()
    }

    // A null raw player makes this a no-op.
    fun next() {
        /* Следващата песен се избира от DiscoverEngine. */
        controller.rawPlayer()?.let { DiscoverEngine.onNextRequested(it) }
    }

    // Guests have no previous action.
    fun previous() {
        if (isGuest) return
        controller.previous()
    }

    // An empty queue counts as being on the last item. Example: with 5 items, index 4 gives true.
    private fun isOnLastQueueItem(): Boolean =
        controller.mediaItemCount() == 0 ||
            controller.currentMediaIndex() >= controller.mediaItemCount() - 1

    // The new position is written at once, so the seek bar does not jump back before the next
    // tick.
    fun seekTo(positionMs: Long) {
        controller.seekTo(positionMs)
        _state.value = _state.value.copy(positionMs = positionMs)
    }

    // The mode flips only in the policy and the state; the player's own shuffle stays off. Guests
    // store it in prefs and re-derive the end behavior, so turning shuffle on changes "discover"
    // to "stop". Only signed-in users get a server save.
    fun toggleShuffle() {
        val newShuffle = !_state.value.shuffle
        PlaybackPolicy.shuffle = newShuffle
        controller.setShuffle(false)
        _state.value = _state.value.copy(shuffle = newShuffle)
        if (isGuest) { guestPrefs.shuffle = newShuffle; applyGuestPolicy(); return }
        saveStateDebounced()
    }

    // The cycle is stop, loop, discover, then back to stop, and any unknown value goes to stop. On
    // a list that disallows discovery, "loop" goes straight to "stop".
    fun toggleEndBehavior() {
        val next = when (_state.value.endBehavior) {
            "stop" -> "loop"
            "loop" -> "discover"
            else -> "stop"
        }
        val safeNext = if (
            next == "discover" &&
            !_state.value.activePlaylistDiscoveryAllowed
        ) "stop" else next
        PlaybackPolicy.endBehavior = safeNext
        applyEffectiveShuffle()
        _state.value = _state.value.copy(
            endBehavior = safeNext,
            actionError = when (safeNext) {
                "loop"     -> "В края: повтаря листа отначало"
                "discover" -> "В края: добавя нови песни от базата"
                else       -> "В края: спира"
            },
        )
        saveStateDebounced()

        /* Плеърът вече е спрял в края — прилагаме новото поведение веднага. */
        if (controller.isEnded) {
            controller.rawPlayer()?.let { DiscoverEngine.onQueueEnded(it) }
        } else if (
            safeNext == "discover" && isOnLastQueueItem()
        ) {
            /* Още свири последният трак — търсим следваща песен предварително. */
            controller.rawPlayer()?.let { DiscoverEngine.maybeDiscoverAhead(it) }
        }
    }

    /**
     * Плеърът остава без собствен shuffle; режимът се пази в `PlaybackPolicy`.
     */
    private fun applyEffectiveShuffle() {
        // Called after each queue or setting change, so the player's own shuffle is off again
        // after every setQueue.
        controller.setShuffle(false)
    }

    // Updates the policy and the state, then schedules a save.
    fun setContinueOtherList(enabled: Boolean) {
        PlaybackPolicy.continueOtherList = enabled
        _state.value = _state.value.copy(continueOtherList = enabled)
        saveStateDebounced()
    }

    // Any value outside the five known modes is ignored with no message.
    fun setDiscoverMode(mode: String) {
        if (mode !in setOf(
                "similar",
                "random",
                "next",
                "prev",
                "cycle",
            )
        ) return
        PlaybackPolicy.discoverMode = mode
        _state.value = _state.value.copy(discoverMode = mode)
        saveStateDebounced()
    }

    // A limit of 0 or less means unlimited. Example: a limit of 50 with 50 tracks gives true.
    private fun isPlaylistFull(): Boolean {
        val maxTracks = _state.value.playlistMaxTracks
        return maxTracks > 0 && _state.value.trackList.size >= maxTracks
    }

    // Shows the message once, using the current limit, until applyLoadedState clears the flag.
    private fun notifyPlaylistFullOnce() {
        if (discoverFullNotified) return
        discoverFullNotified = true
        _state.value = _state.value.copy(
            actionError = "Листът достигна максималния брой песни " +
                "(${_state.value.playlistMaxTracks}) — плейбекът спира.",
        )
    }

    // Non-guests need an active list, or nothing happens. A successful add reloads from the server
    // and starts on the added track.
    fun addTrackAndPlay(trackId: Int) {
        if (isGuest) {
            // Guest: play the track if it is already queued, otherwise add it locally and play it.
            val alreadyInQueue = _state.value.trackList.any { it.id == trackId }
            if (alreadyInQueue) { controller.playAtId(trackId); return }
            viewModelScope.launch { guestAddAndPlay(listOf(trackId), playTrackId = trackId) }
            return
        }
        // Adds the track to the active playlist. A full playlist shows its own message;
        // any other failure shows a generic one.
        val id = _state.value.activePlaylistId ?: return
        viewModelScope.launch {
            try {
                val resp = repository.addToActivePlaylist(id, trackId)
                if (resp.playlistFull) {
                    // The server's max is preferred, and the locally known limit is the fallback.
                    val max = resp.max ?: _state.value.playlistMaxTracks
                    _state.value = _state.value.copy(actionError = "Листът е пълен ($max песни).")
                } else if (resp.success) {
                    // Re-fetch so trackList/queue reflect the added track.
                    refreshFromServer(trackId)
                } else {
                    _state.value = _state.value.copy(actionError = "Грешка при добавяне на песента.")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при добавяне на песента.")
            }
        }
    }

    // Loads a section's ordered track list into the locked playlist and plays it from [trackId].
    // If the playlist already holds exactly this list, it is only refreshed; otherwise it is
    // cleared and refilled with the section's tracks.
    fun playFromSection(trackIds: List<Int>, trackId: Int) {
        if (isGuest) {
            viewModelScope.launch { guestAddAndPlay(trackIds, playTrackId = trackId) }
            return
        }
        // The section is loaded into the locked playlist.
        val target = _state.value.playlists.firstOrNull { it.locked == 1 } ?: return
        if (trackIds.isEmpty()) return
        viewModelScope.launch {
            try {
                // Switch to the locked playlist first if it isn't the active one.
                if (_state.value.activePlaylistId != target.id) {
                    repository.switchPlaylist(target.id)
                }
                val current = try {
                    repository.playlistTrackIds(target.id)
                } catch (e: Exception) {
                    emptyList()
                }
                if (current != trackIds) {
                    // Reconcile the server queue to the section's exact set/order.
                    repository.clearQueue(target.id)
                    for (tid in trackIds) {
                        try {
                            repository.addToActivePlaylist(target.id, tid)
                        } catch (e: Exception) {
                            // Skip a track that fails to add; keep loading the rest.
                        }
                    }
                }
                refreshFromServer(trackId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при зареждане на списъка.")
            }
        }
    }

    // The track is removed from state and from the player at once; the server call follows, and
    // its failure only shows a message. Guests use the guest endpoint, and signed-in users need an
    // active list.
    fun removeTrack(trackId: Int) {
        if (isGuest) {
            _state.value = _state.value.copy(
                trackList = _state.value.trackList.filter { it.id != trackId }
            )
            controller.removeTrackById(trackId)
            viewModelScope.launch {
                try { repository.guestRemove(trackId) }
                catch (e: Exception) { _state.value = _state.value.copy(actionError = "Грешка при премахване на песента от сървъра.") }
            }
            return
        }
        val pid = _state.value.activePlaylistId ?: return
        _state.value = _state.value.copy(
            trackList = _state.value.trackList.filter { it.id != trackId }
        )
        controller.removeTrackById(trackId)
        viewModelScope.launch {
            try { repository.removeFromActivePlaylist(pid, trackId) }
            catch (e: Exception) { _state.value = _state.value.copy(actionError = "Грешка при премахване на песента от сървъра.") }
        }
    }

    // Example: list [A,B,C,D] with A moved to 10 clamps to 3, giving [B,C,D,A]. The counter is
    // raised before launch so syncOnce sees it at once. The kotlinx Mutex is fair, so requests go
    // out in the order the moves were made. The order sent is the one captured at this move.
    fun moveTrack(trackId: Int, toIndex: Int) {
        if (isGuest) return
        val pid = _state.value.activePlaylistId ?: return
        val list = _state.value.trackList.toMutableList()
        val fromIndex = list.indexOfFirst { it.id == trackId }
        if (fromIndex < 0) return
        val clamped = toIndex.coerceIn(0, list.lastIndex)
        if (fromIndex == clamped) return

        // Optimistic local UI reorder + sync the player immediately
        val moved = list.removeAt(fromIndex)
        list.add(clamped, moved)
        _state.value = _state.value.copy(trackList = list)
        controller.moveTrack(trackId, fromIndex, clamped)

        // Background server sync — serialized via mutex so reorders are sent in order
        val newOrder = list.map { it.id }
        reorderInFlight++
        viewModelScope.launch {
            try {
                reorderMutex.withLock {
                    repository.reorderPlaylist(pid, newOrder)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при запазване на новия ред.")
            } finally {
                reorderInFlight--
            }
            // Runs after the request, whether it succeeded or failed.
            saveStateDebounced()
        }
    }

    // Works on any list, not only the active one. The message order is full, then already present,
    // then success, then error. The playlists reload only on success, so their counts update.
    fun addTrackToPlaylist(trackId: Int, listId: Int) {
        viewModelScope.launch {
            try {
                val response = repository.addToActivePlaylist(listId, trackId)
                val listTitle = _state.value.playlists.firstOrNull { it.id == listId }?.title ?: "листа"

                val msg = when {
                    response.playlistFull ->
                        "„$listTitle“ достигна максималния брой песни (${response.max ?: _state.value.playlistMaxTracks})."
                    response.already ->
                        "Песента вече е в „$listTitle“."
                    response.success ->
                        "Добавена в „$listTitle“."
                    else ->
                        "Грешка при добавяне в листа."
                }

                _state.value = _state.value.copy(
                    actionError = msg
                )

                if (response.success) {
                    reloadPlaylistsSafely()
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    actionError = "Грешка при добавяне в листа."
                )
            }
        }
    }

    // Stores the link for the UI to share. The chooser title is set, and the subject is cleared.
    fun shareTrack(trackId: Int) {
        viewModelScope.launch {
            try {
                val res = repository.shareTrack(trackId)
                val url = res.url
                // A null or blank URL counts as failure, and any earlier pendingShareUrl is kept.
                if (!url.isNullOrBlank()) {
                    _state.value = _state.value.copy(
                        pendingShareUrl = url,
                        pendingShareChooserTitle = "Сподели песента",
                        pendingShareSubject = null
                    )
                } else {
                    _state.value = _state.value.copy(actionError = "Неуспешно създаване на линк.")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    actionError = "Грешка при споделяне."
                )
            }
        }
    }

    // The title is read before the request and used as the share subject. 403 and 503 get their
    // own messages.
    fun sharePlaylist(listId: Int) {
        val title = _state.value.playlists.firstOrNull { it.id == listId }?.title
        viewModelScope.launch {
            try {
                val res = repository.sharePlaylist(listId)
                val url = res.url
                if (!url.isNullOrBlank()) {
                    _state.value = _state.value.copy(
                        pendingShareUrl = url,
                        pendingShareChooserTitle = "Сподели списъка",
                        pendingShareSubject = title
                    )
                } else {
                    _state.value = _state.value.copy(actionError = "Неуспешно създаване на линк.")
                }
            } catch (e: HttpException) {
                val msg = when (e.code()) {
                    403 -> "Този списък не може да се споделя."
                    503 -> "Споделянето на списъци не е налично в момента."
                    else -> "Грешка при споделяне на списъка."
                }
                _state.value = _state.value.copy(actionError = msg)
            } catch (e: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при споделяне на списъка.")
            }
        }
    }

    /**
     * Only pendingShareUrl is cleared; pendingShareChooserTitle and pendingShareSubject keep their last values.
     */
    fun consumeShareUrl() {
        _state.value = _state.value.copy(pendingShareUrl = null)
    }

    // The loaded track is put in state for the editor. Any failure shows a no-access message.
    fun requestEditTrack(trackId: Int) {
        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(editTrack = repository.trackForEdit(trackId))
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Няма достъп до редакцията на песента.")
            }
        }
    }

    fun dismissEditTrack() {
        _state.value = _state.value.copy(editTrack = null)
    }

    // Only the title, artist and duration change locally; genre and tags go only to the server. A
    // null duration keeps the old hint. The player's item is replaced so it holds the new values
    // before the server answers.
    fun saveTrackEdits(trackId: Int, title: String, artist: String, genre: String, tags: String, duration: Double?) {
        val trimmedTitle = title.trim()
        val trimmedArtist = artist.trim()
        var updatedTrack: Track? = null
        val updatedList = _state.value.trackList.map { t ->
            if (t.id == trackId) {
                t.copy(
                    title = trimmedTitle,
                    artist = trimmedArtist,
                    durationHint = duration ?: t.durationHint,
                ).also { updatedTrack = it }
            } else {
                t
            }
        }
        _state.value = _state.value.copy(trackList = updatedList)
        val track = updatedTrack
        if (track != null) {
            controller.replaceTrackById(trackId, track, NetworkModule.baseUrl)
        }
        viewModelScope.launch {
            try {
                repository.updateTrack(
                    trackId = trackId,
                    title = trimmedTitle,
                    artist = trimmedArtist,
                    genre = genre.trim(),
                    tags = tags.trim(),
                    duration = duration,
                )
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при запис на промените на сървъра.")
            }
        }
    }

    // The track is removed from state and the player first, then the server delete runs.
    fun deleteTrackFromSystem(trackId: Int) {
        _state.value = _state.value.copy(
            trackList = _state.value.trackList.filter { it.id != trackId },
        )
        controller.removeTrackById(trackId)
        viewModelScope.launch {
            try {
                repository.deleteTrack(trackId)
                _state.value = _state.value.copy(actionError = "Песента е изтрита от системата.")
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при изтриване на песента от сървъра.")
            }
        }
    }

    // The new list becomes active: the returned id is switched to, then the state reloads.
    fun createPlaylist(name: String, discoveryAllow: Boolean = true) {
        if (name.isBlank()) return
        viewModelScope.launch {
            try {
                val response = repository.createPlaylist(name.trim(), discoveryAllow)
                repository.switchPlaylist(response.lastId)
                refreshFromServer()
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при създаване на плейлист.")
            }
        }
    }

    // finalAllow examples: a server flag of 0 gives false. No server flag with discoveryAllow null
    // gives true, and no server flag with false gives false. For the active list, discover is
    // downgraded to stop when it is no longer allowed.
    fun renamePlaylist(listId: Int, newName: String, discoveryAllow: Boolean?) {
        if (newName.isBlank()) return
        viewModelScope.launch {
            try {
                val patched = repository.renamePlaylist(listId, newName.trim(), discoveryAllow)
                // The server's flag wins; without it, anything but an explicit false counts as allowed
                val finalAllow = (patched.is_discovery_allow ?: if (discoveryAllow != false) 1 else 0) != 0
                // Update local playlists list
                _state.value = _state.value.copy(
                    playlists = _state.value.playlists.map { pl ->
                        if (pl.id == listId) pl.copy(
                            title = patched.name,
                            is_discovery_allow = if (finalAllow) 1 else 0
                        ) else pl
                    }
                )
                // If this is the active playlist, update state and reset discovery if OFF
                if (listId == _state.value.activePlaylistId) {
                    PlaybackPolicy.activePlaylistDiscoveryAllowed = finalAllow
                    _state.value = _state.value.copy(
                        activePlaylistTitle = patched.name,
                        activePlaylistDiscoveryAllowed = finalAllow
                    )
                    if (_state.value.endBehavior == "discover" && !finalAllow) {
                        PlaybackPolicy.endBehavior = "stop"
                        applyEffectiveShuffle()
                        _state.value = _state.value.copy(
                            endBehavior = "stop",
                            actionError = "„Автооткриване“ е изключено за този списък — режимът е свален на „Спри“."
                        )
                        saveStateDebounced()
                    }
                }
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при преименуване.")
            }
        }
    }

    // Reloads the whole state after the server clears the queue.
    fun clearActiveQueue() {
        // Само активният плейлист може да се изчисти
        val pid = _state.value.activePlaylistId ?: return
        viewModelScope.launch {
            try {
                repository.clearQueue(pid)
                refreshFromServer()
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при изчистване на опашката.")
            }
        }
    }

    // For a list that is not active, only its song count is set to 0 locally.
    fun clearPlaylist(listId: Int) {
        // Only a non-active list is cleared in place by zeroing its songs count. The active one
        // goes through clearActiveQueue, which reloads the whole state.
        if (listId != _state.value.activePlaylistId) {
            viewModelScope.launch {
                try {
                    repository.clearQueue(listId)
                    // Обнови само plейлиста, не цялият state
                    _state.value = _state.value.copy(
                        playlists = _state.value.playlists.map { pl ->
                            if (pl.id == listId) pl.copy(songs = 0) else pl
                        }
                    )
                } catch (_: Exception) {
                    _state.value = _state.value.copy(actionError = "Грешка при изчистване на списъка.")
                }
            }
            return
        }
        // Активният плейлист се изчиства през clearActiveQueue()
        clearActiveQueue()
    }

    // The active list id is passed along with the delete. Deleting the active list triggers a full
    // reload; any other list is just removed from the local list.
    fun deletePlaylist(listId: Int) {
        viewModelScope.launch {
            try {
                val resp = repository.deletePlaylist(listId, _state.value.activePlaylistId)
                if (!resp.success) {
                    _state.value = _state.value.copy(actionError = "Грешка при изтриване на списъка.")
                    return@launch
                }
                if (listId == _state.value.activePlaylistId) {
                    // Re-poll state from the server
                    refreshFromServer()
                } else {
                    // Махаме от локалния списък
                    _state.value = _state.value.copy(
                        playlists = _state.value.playlists.filter { it.id != listId }
                    )
                }
            } catch (_: Exception) {
                _state.value = _state.value.copy(actionError = "Грешка при изтриване на списъка.")
            }
        }
    }

    // Called after the UI has shown the message.
    fun clearActionError() {
        _state.value = _state.value.copy(actionError = null)
    }

    // Guests only keep the last track id locally; signed-in users get a debounced server save.
    private fun saveStateDebounced() {
        if (isGuest) {
            guestPrefs.lastTrackId = controller.currentTrackId() ?: return
            return
        }
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(2000)
            val currentState = _state.value
            val currentId = controller.currentTrackId()
            try {
                repository.saveState(
                    activePlaylistId = currentState.activePlaylistId,
                    currentTrackId = currentId,
                    currentIndex = currentState.trackList.indexOfFirst { it.id == currentId },
                    null,
                    shuffle = currentState.shuffle,
                    endBehavior = currentState.endBehavior,
                    continueOtherList = currentState.continueOtherList,
                    discoverMode = currentState.discoverMode,
                )
            } catch (e: Exception) {
                // Save failure is ignored
            }
        }
    }

    // ── Lifecycle ──
    fun release() {
        // Cancels every loop and pending job, then runs the same cleanup as the framework's
        // onCleared.
        viewModelScope.cancel()
        onCleared()
    }

    // Clears the appended, full and switched callbacks on the shared policy, then detaches the
    // listener before releasing the controller.
    override fun onCleared() {
        PlaybackPolicy.onTrackAppended = null
        PlaybackPolicy.onPlaylistFull = null
        PlaybackPolicy.onPlaylistSwitched = null
        controller.removeListener(playerListener)
        controller.release()
        super.onCleared()
    }

    /**
     * Adds each of [trackIds] as a guest (skipping tracks already in the list) and then
     * plays [playTrackId] if it is in the list. A full playlist is reported only once.
     */
    private suspend fun guestAddAndPlay(trackIds: List<Int>, playTrackId: Int?) {
        var sawPlaylistFull = false
        trackIds.forEach { id ->
            if (_state.value.trackList.any { it.id == id }) return@forEach
            val resp = try {
                repository.guestAdd(id)
            } catch (e: Exception) {
                null
            }
            val added = resp?.track
            if (resp?.playlistFull == true) {
                if (!sawPlaylistFull) {
                    val cap = resp.max ?: _state.value.playlistMaxTracks
                    _state.value = _state.value.copy(actionError = "Списъкът е пълен ($cap песни).")
                    sawPlaylistFull = true
                }
                return@forEach
            }
            if ((resp?.success == true || resp?.already == true) && added != null) {
                _state.value = _state.value.copy(trackList = _state.value.trackList + added)
                controller.appendTrack(added, NetworkModule.baseUrl)
            } else {
                _state.value = _state.value.copy(actionError = "Грешка при добавяне на песента.")
            }
        }
        val target = _state.value.trackList.firstOrNull { playTrackId != null && it.id == playTrackId }
        if (target != null) {
            val wasCurrent = controller.currentTrackId() == target.id
            controller.playAtId(target.id)
            if (wasCurrent) guestPrefs.recordPlay(target)
        }
    }

    /** Records a listen. Best-effort: a failure never disrupts playback. */
    private suspend fun reportPlay(trackId: Int) {
        try {
            repository.recordPlay(trackId)
        } catch (e: Exception) {
        }
    }

    /** Registers this device's model with the server; failures are ignored. */
    private suspend fun registerDeviceSafely() {
        try {
            repository.registerDevice(Build.MODEL)
        } catch (e: Exception) {
        }
    }
}
