package com.gg.musicplayer.ui.player

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.playback.PlayerController
import com.gg.musicplayer.ui.login.AuthScreen
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import retrofit2.HttpException

class PlayerViewModel(
    context: Context,
    val repository: MusicRepository,
    val isGuest: Boolean = false,
    private val onLoggedOut: () -> Unit = {},
    private val onLeaveGuest: (AuthScreen) -> Unit = {}
) : ViewModel() {

    // The application context keeps the controller from holding a screen's context.
    private val controller = PlayerController(context.applicationContext)

    val guestPrefs = GuestPrefs(context)

    // The callbacks read _state, which is declared later; this works because the listener is only
    // registered inside the connect callback started from init.
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
            saveStateDebounced()
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val id = mediaItem?.mediaId?.toIntOrNull()
            // A mediaId that is not a number leaves currentTrackId null and skips play recording.
            _state.value = _state.value.copy(currentTrackId = id, positionMs = 0L)
            saveStateDebounced()
            // Transitions caused by replacing the playlist are not counted as plays; only a real
            // advance or seek to a track is recorded, locally for guests and on the server
            // otherwise, where failures are ignored.
            if (id != null && reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                if (isGuest) {
                    val t = _state.value.trackList.firstOrNull { it.id == id }
                    if (t != null) guestPrefs.recordPlay(t)
                } else {
                    viewModelScope.launch {
                        runCatching { repository.reportEvent(id, "PLAY") }
                    }
                }
            }
        }
    }

    private val _state = MutableStateFlow(PlayerUiState(isGuest = isGuest))
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private var saveJob: Job? = null

    private val reorderMutex = Mutex()
    private var reorderInFlight = 0
    private var discoverFullNotified = false
    private var syncInFlight = false

    companion object {
        private const val QUEUE_SYNC_INTERVAL_MS = 20_000L
        // 10 min without user interaction.
        private const val IDLE_TIMEOUT_MS = 600_000L
        // Interval for polling the handoff state.
        private const val HANDOFF_POLL_INTERVAL_MS = 15_000L
        // Interval for the gated recheck loop.
        private const val GATED_RECHECK_INTERVAL_MS = 1_000L
    }

    private var lastInteractionAtMs: Long = System.currentTimeMillis()

    init {
        PlaybackPolicy.repository = repository
        PlaybackPolicy.isGuest = isGuest
        val sharedPreferences: SharedPreferences =
            context.applicationContext.getSharedPreferences("player_settings", Context.MODE_PRIVATE)
        // The stored discover cycle step is kept within 0..7.
        PlaybackPolicy.discoverCycleStep = sharedPreferences.getInt("discover_cycle_step", 0).mod(8)
        // Each new step is persisted so the next launch resumes the cycle from it.
        PlaybackPolicy.onDiscoverCycleStepChanged = { step ->
            sharedPreferences.edit().putInt("discover_cycle_step", step).apply()
        }
        PlaybackPolicy.onTrackAppended = { track: Track ->
            _state.value = _state.value.copy(trackList = _state.value.trackList + track)
            saveStateDebounced()
        }
        PlaybackPolicy.onPlaylistFull = { notifyPlaylistFullOnce() }
        // durationHint is in seconds, so a hint of 245.5 gives 245500 ms; an empty list gives 0.
        PlaybackPolicy.onPlaylistSwitched = { info: PlayListInfo, tracks: List<Track> ->
            _state.value = _state.value.copy(
                trackList = tracks,
                currentTrackId = tracks.firstOrNull()?.id,
                positionMs = 0L,
                durationMs = ((tracks.firstOrNull()?.durationHint ?: 0.0) * 1000.0).toLong(),
                activePlaylistId = info.id,
                activePlaylistName = info.title,
                activePlaylistIsLocked = info.locked == 1,
                activePlaylistDiscoveryAllowed = PlaybackPolicy.activePlaylistDiscoveryAllowed
            )
            saveStateDebounced()
        }
        // Listener, repeat mode and loading wait until the controller is connected.
        controller.connect {
            controller.addListener(playerListener)
            controller.setRepeatMode(Player.REPEAT_MODE_OFF)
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

    private val dismissedHandoffIds: MutableSet<Int> = mutableSetOf()

    /**
     * Marks a user interaction and resets the idle timer.
     */
    fun recordUserInteraction() {
        lastInteractionAtMs = System.currentTimeMillis()
    }

    // Idle only when strictly more than 600000 ms have passed since the last interaction.
    private fun isIdleTooLong(): Boolean =
        System.currentTimeMillis() - lastInteractionAtMs > IDLE_TIMEOUT_MS

    private fun loadInitial() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            val maxRetries = 3
            var attempt = 0
            var lastError: Throwable? = null
            // One first try plus up to three retries, so at most four attempts with about 9s of
            // waiting; no delay follows the last failure.
            while (attempt <= maxRetries) {
                try {
                    val load = repository.bootstrap()
                    _state.value = _state.value.copy(
                        playlists = load.playlists,
                        isAdmin = load.user.isAdmin,
                        userName = load.user.name,
                        userEmail = load.user.email,
                        userRole = load.user.role,
                        mp3FeatureEnabled = load.config.featureMp3,
                        serverMaxTracks = load.config.playlistMaxTracks
                    )
                    PlaybackPolicy.setPlaylistMaxTracks(load.config.playlistMaxTracks)
                    PlaybackPolicy.setPlaylistsInOrder(load.playlists)
                    applyLoadedState(load.state, null)
                    // Started as a child so this coroutine can return while the sync runs on.
                    launch { syncAfterBootstrap() }
                    return@launch
                } catch (e: HttpException) {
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
            // Reached only after every attempt failed with an IOException.
            _state.value = _state.value.copy(
                loading = false,
                error = "Грешка при зареждане: ${lastError?.message ?: lastError?.let { it::class.simpleName }}"
            )
        }
    }

}
