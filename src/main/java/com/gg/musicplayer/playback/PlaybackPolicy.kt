package com.gg.musicplayer.playback

import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.repository.MusicRepository

/**
 * Shared playback settings and callbacks, held in @Volatile fields so they can
 * be read and written from different threads.
 */
object PlaybackPolicy {
    /** Guest mode; setting it notifies [onGuestChanged]. */
    @Volatile var guest: Boolean = false
        set(value) { field = value; onGuestChanged?.invoke() }

    /** Invoked whenever [guest] is set. */
    @Volatile var onGuestChanged: (() -> Unit)? = null

    @Volatile var shuffle: Boolean = false
    @Volatile var endBehavior: String = "stop"
    @Volatile var discoverMode: String = "similar"
    /**
     * This setter does not call onDiscoverCycleStepChanged; writers must invoke it themselves.
     */
    @Volatile var discoverCycleStep: Int = 0
    @Volatile var onDiscoverCycleStepChanged: ((Int) -> Unit)? = null
    @Volatile var repository: MusicRepository? = null
    @Volatile var playlistsInOrder: List<PlayListInfo> = emptyList()
    /** Playlist size cap (0 = uncapped). */
    @Volatile var playlistMaxTracks: Int = 0
    @Volatile var continueOtherList: Boolean = false
    @Volatile var activePlaylistId: Int? = null
    @Volatile var activePlaylistDiscoveryAllowed: Boolean = true
    @Volatile var onPlaylistFull: (() -> Unit)? = null
    @Volatile var onTrackAppended: ((Track) -> Unit)? = null
    @Volatile var onPlaylistSwitched: ((PlayListInfo, List<Track>) -> Unit)? = null
    /** Resume playback when a Bluetooth output returns after a disconnect paused it (BluetoothResumeHandler). */
    @Volatile var resumeOnBluetoothConnect: Boolean = true

    /** Caps only apply when a max size is set. */
    fun isPlaylistFull(currentCount: Int): Boolean =
        playlistMaxTracks > 0 && currentCount >= playlistMaxTracks
}
