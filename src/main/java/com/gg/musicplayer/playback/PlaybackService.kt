package com.gg.musicplayer.playback

import android.app.PendingIntent
import android.content.Intent

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

import com.gg.musicplayer.MainActivity
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.widget.NowPlayingWidgetUpdater

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Music playback service + MediaLibrary ("media browser") session.
 *
 * The media-browser callbacks are implemented in [AutoLibrarySessionCallback]
 * and are wired in [onCreate]/[onGetSession].
 *
 * On every transition and on pause, the current track is remembered on this device
 * and the playback state is mirrored to the server (debounced on transitions).
 */
@UnstableApi
class PlaybackService : MediaLibraryService() {

    private var player: ExoPlayer? = null
    private var mediaLibrarySession: MediaLibrarySession? = null
    // Started with the player in onCreate, stopped in onDestroy.
    private var bluetoothResume: BluetoothResumeHandler? = null
    private var callPause: CallPauseHandler? = null
    /**
     * SupervisorJob keeps one failed widget update or save from cancelling the other coroutines.
     * Main.immediate runs them on the main thread, which the player was built on and must be read
     * from.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Debounce handle for the pending server state save (see saveStateToServer).
    private var saveJob: Job? = null

    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            player?.let { DiscoverEngine.maybeDiscoverAhead(it) }
            pushWidgetState()
            // Remember where we are on THIS device immediately, then mirror to the
            // server a couple of seconds later so a rapid run of skips doesn't
            // generate a save storm.
            rememberResumePoint()
            saveStateToServer(delayMs = SAVE_DEBOUNCE_MS)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // The qualifier is required because the parameter shadows the companion property.
            Companion.isPlaying = isPlaying
            pushWidgetState()
            // On pause/stop, remember the resume point and save the state right away.
            if (!isPlaying) {
                rememberResumePoint()
                // Any debounced save still pending from a transition is cancelled and replaced by
                // this immediate one.
                saveStateToServer(delayMs = 0)
            }
        }

        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            EqualizerManager.attach(this@PlaybackService, audioSessionId)
        }

        // When the last track of the queue has finished, hand the ended queue
        // to DiscoverEngine.
        override fun onPlaybackStateChanged(playbackState: Int) {
            val p = player ?: return
            // The count check covers an empty queue, where an index of 0 would still pass 0 >= -1
            // and wrongly report the queue as ended.
            if (playbackState == Player.STATE_ENDED &&
                p.mediaItemCount > 0 &&
                p.currentMediaItemIndex >= p.mediaItemCount - 1
            ) {
                DiscoverEngine.onQueueEnded(p)
            }
        }
    }

    /**
     * Remember where we are on this device (synchronous, cheap): the current
     * track id and playback position.
     */
    private fun rememberResumePoint() {
        val p = player ?: return
        // Items whose mediaId is not an integer leave the stored resume point unchanged.
        val trackId = p.currentMediaItem?.mediaId?.toIntOrNull() ?: return
        ResumePoint.save(this, trackId, p.currentPosition)
    }

    /**
     * Push the current playback state (title, artist, playing) to the
     * now-playing widget.
     */
    private fun pushWidgetState() {
        val p = player ?: return
        // Values are read now so the widget shows the state at this callback, not whatever the
        // player holds when the coroutine runs.
        val mediaItem = p.currentMediaItem
        val hasSession = mediaItem != null
        val title = mediaItem?.mediaMetadata?.title?.toString().orEmpty()
        val artist = mediaItem?.mediaMetadata?.artist?.toString().orEmpty()
        val isPlaying = p.isPlaying
        serviceScope.launch {
            NowPlayingWidgetUpdater.update(this@PlaybackService, hasSession, title, artist, isPlaying)
        }
    }

    /**
     * Mirror the current playlist, track and queue index to the server after
     * [delayMs]; a newer call cancels a pending one.
     */
    private fun saveStateToServer(delayMs: Long) {
        // Each call replaces the pending save. Five skips within 2 s produce one save, made 2 s
        // after the last skip.
        saveJob?.cancel()
        saveJob = serviceScope.launch {
            // With delayMs 0 and Main.immediate, delay returns without suspending, so a pause save
            // reads the player before the listener returns.
            delay(delayMs)
            if (PlaybackPolicy.onTrackAppended != null) return@launch // skip while a track-append callback is set
            val p = player ?: return@launch
            // Signed-out: store the current track in the device prefs, no server involved.
            if (PlaybackPolicy.guest) {
                p.currentMediaItem?.mediaId?.toIntOrNull()
                    ?.let { GuestPrefs(this@PlaybackService).lastTrackId = it }
                return@launch
            }
            val repo = PlaybackPolicy.repository ?: return@launch
            val playlistId = PlaybackPolicy.activePlaylistId ?: return@launch
            val mediaId = p.currentMediaItem?.mediaId ?: return@launch
            val trackId = mediaId.toIntOrNull() ?: return@launch
            try {
                repo.saveState(
                    playlistId,
                    trackId,
                    p.currentMediaItemIndex,
                    null,
                )
            } catch (e: Exception) {
                // Save failures are ignored.
            }
        }
    }

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        val newPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setLoadErrorHandlingPolicy(StreamRetryPolicy()))
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
            .build()
        newPlayer.addListener(playerListener)
        newPlayer.addListener(StartOffsetApplier { player })

        player = newPlayer
        bluetoothResume = BluetoothResumeHandler(this, newPlayer).also { it.start() }
        callPause = CallPauseHandler(this, newPlayer).also { it.start() }
        // Attaches to the initial audio session. Later changes arrive through
        // onAudioSessionIdChanged.
        EqualizerManager.attach(this, newPlayer.audioSessionId)

        // PendingIntent so taps on the notification bring up MainActivity instead of no-op'ing.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        mediaLibrarySession = MediaLibrarySession.Builder(
            this,
            // Queue-stable wrapper around the player (see QueueStablePlayer).
            QueueStablePlayer(newPlayer),
            // Media-browser content (root/library/children/search).
            AutoLibrarySessionCallback(this, serviceScope),
        )
            .setSessionActivity(sessionActivity)
            // Disable MediaSession's own periodic position updates.
            .setPeriodicPositionUpdateEnabled(false)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? =
        mediaLibrarySession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // User swiped the app from Recents: keep running while playback is
        // requested, otherwise stop the service.
        val p = mediaLibrarySession?.player
        // playWhenReady rather than isPlaying, so a track that is buffering or briefly stalled
        // still keeps the service alive.
        if (p != null && p.playWhenReady) return
        stopSelf()
    }

    override fun onDestroy() {
        // Last-chance local resume point before teardown.
        rememberResumePoint()
        // Detached before release, so teardown fires no listener callbacks. The isPlaying flag is
        // therefore cleared by hand below.
        player?.removeListener(playerListener)
        bluetoothResume?.stop()
        callPause?.stop()
        EqualizerManager.release()
        // runBlocking: the widget must be marked paused before the service goes away.
        runBlocking { NowPlayingWidgetUpdater.markPaused(this@PlaybackService) }
        // A pending debounced server save is dropped here. Only the local resume point saved above
        // survives.
        serviceScope.cancel()
        mediaLibrarySession?.run {
            player.release()
            release()
            mediaLibrarySession = null
        }
        // Cleared so any later call into the helpers returns early instead of touching a released
        // player.
        player = null
        isPlaying = false
        super.onDestroy()
    }

    companion object {
        private const val SAVE_DEBOUNCE_MS = 2_000L

        /**
         * Written only by this service's listener, and may be read from other threads.
         */
        @Volatile
        var isPlaying: Boolean = false
            private set
    }
}
