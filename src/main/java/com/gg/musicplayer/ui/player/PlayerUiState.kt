/*
 * Holds one immutable snapshot of everything the player screen shows: loading and error flags, the
 * track and playlist lists, playback position, playlist play modes, the signed-in user, a pending
 * share, device handoff and MP3 or conversion progress. Every field has a default, so
 * PlayerUiState() starts in the loading state with nothing selected, and changes are made through
 * the data class copy().
 */
package com.gg.musicplayer.ui.player

import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.network.DeviceInfo
import com.gg.musicplayer.data.network.HandoffInfo
import com.gg.musicplayer.data.network.TrackEditResponse

/**
 * endBehavior and discoverMode are plain strings defaulting to "stop" and "similar", so nothing
 * here limits them to known values. Nullable ids such as currentTrackId and handoffSentId mean
 * nothing is selected or sent. ytConversions is keyed by a string.
 */
data class PlayerUiState(
    val loading: Boolean = true,
    val isGuest: Boolean = false,
    val guestDiscover: Boolean = true,
    val error: String? = null,
    val actionError: String? = null,
    val trackList: List<Track> = emptyList(),
    val playlists: List<PlayListInfo> = emptyList(),
    val currentTrackId: Int? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val activePlaylistId: Int? = null,
    val activePlaylistTitle: String? = null,
    val activePlaylistLocked: Boolean = false,
    val shuffle: Boolean = false,
    val endBehavior: String = "stop",
    val discoverMode: String = "similar",
    val activePlaylistDiscoveryAllowed: Boolean = true,
    val continueOtherList: Boolean = false,
    val isAdmin: Boolean = false,
    val userName: String = "",
    val userEmail: String = "",
    val userRole: String = "",
    val playlistMaxTracks: Int = 0,
    val editTrack: TrackEditResponse? = null,
    val pendingShareUrl: String? = null,
    val pendingShareChooserTitle: String = "Сподели песента",
    val pendingShareSubject: String? = null,
    // Handing playback over to another device.
    val showDevicePicker: Boolean = false,
    val loadingDevices: Boolean = false,
    val devices: List<DeviceInfo> = emptyList(),
    val handoffSentId: Int? = null,
    val incomingHandoff: HandoffInfo? = null,
    val mp3Enabled: Boolean = false,
    val showMp3Dialog: Boolean = false,
    val mp3Converting: Boolean = false,
    val mp3Progress: Int = 0,
    val mp3Stage: String? = null,
    val mp3Error: String? = null,
    val ytConversions: Map<String, YtConversion> = emptyMap(),
    val ytConversionDone: YtConversionDone? = null
)
