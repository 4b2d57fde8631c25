/*
 * Wraps an ApiService for the app's data layer: most methods forward one suspend call, building
 * the request body from plain parameters and often unwrapping a single field of the response
 * envelope. The only state is the api reference, so calls are independent and have no required
 * order. A few endpoints return a retrofit Response. For these, a non-success error body is parsed
 * with Gson into the same type as a success body, so callers still see the server's fields after
 * an HTTP error. Callers must run every method from a coroutine.
 */
package com.gg.musicplayer.data.repository

import com.gg.musicplayer.data.model.BootstrapResponse
import com.gg.musicplayer.data.model.DeviceRegisterRequest
import com.gg.musicplayer.data.model.ExtraState
import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.SaveStateRequest
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.model.UserLoadState
import com.gg.musicplayer.data.network.AddTrackResponse
import com.gg.musicplayer.data.network.ApiService
import com.gg.musicplayer.data.network.CreatePlaylistBody
import com.gg.musicplayer.data.network.CreatePlaylistResponse
import com.gg.musicplayer.data.network.DeletePlaylistBody
import com.gg.musicplayer.data.network.DeletePlaylistResponse
import com.gg.musicplayer.data.network.DeviceInfo
import com.gg.musicplayer.data.network.DeviceNameBody
import com.gg.musicplayer.data.network.ExcludeBody
import com.gg.musicplayer.data.network.GuestAddResponse
import com.gg.musicplayer.data.network.GuestListResponse
import com.gg.musicplayer.data.network.GuestRemoveResponse
import com.gg.musicplayer.data.network.HandoffInfo
import com.gg.musicplayer.data.network.HandoffRequest
import com.gg.musicplayer.data.network.Mp3ConvertBody
import com.gg.musicplayer.data.network.Mp3JobResponse
import com.gg.musicplayer.data.network.PlaylistTracksResponse
import com.gg.musicplayer.data.network.RenamePlaylistBody
import com.gg.musicplayer.data.network.RenamePlaylistResponse
import com.gg.musicplayer.data.network.ReorderPlaylistBody
import com.gg.musicplayer.data.network.ReorderPlaylistResponse
import com.gg.musicplayer.data.network.SearchBody
import com.gg.musicplayer.data.network.ShareResponse
import com.gg.musicplayer.data.network.TrackDeleteResponse
import com.gg.musicplayer.data.network.TrackEditResponse
import com.gg.musicplayer.data.network.TrackIdBody
import com.gg.musicplayer.data.network.TrackUpdateBody
import com.gg.musicplayer.data.network.TrackUpdateResponse
import com.gg.musicplayer.data.network.YtSearchResponse
import com.gg.musicplayer.data.network.ArtistDto
import com.gg.musicplayer.data.network.ArtistTracksResponse
import com.gg.musicplayer.data.network.CreateArtistBody
import com.gg.musicplayer.data.network.LinkedArtistsResponse
import com.gg.musicplayer.data.network.TrackArtistsBody
import com.google.gson.Gson
import retrofit2.Response

/**
 * Every method delegates to api and is stateless, so one instance can be shared by any number of
 * callers.
 */
@Suppress("TooManyFunctions")
class MusicRepository(private val api: ApiService) {

    suspend fun bootstrap(): BootstrapResponse = api.bootstrap()

    suspend fun loadState(): UserLoadState = api.getUserLoadState()

    @Suppress("LongParameterList")
    suspend fun saveState(
        activePlaylistId: Int?,
        currentTrackId: Int?,
        currentIndex: Int?,
        volume: Double?,
        shuffle: Boolean? = null,
        endBehavior: String? = null,
        continueOtherList: Boolean? = null,
        discoverMode: String? = null,
    ) {
        // The extra state is sent only when all four values are present. For example, shuffle=true
        // and endBehavior="stop" with discoverMode left null give ext = null, so none of the four
        // reaches the server. A call that passes only the first four arguments therefore saves no
        // extra state.
        val ext = if (shuffle != null && endBehavior != null && continueOtherList != null && discoverMode != null) {
            ExtraState(shuffle, endBehavior, continueOtherList, discoverMode)
        } else null
        api.saveUserState(
            SaveStateRequest(
                activePlaylistId,
                currentTrackId,
                currentIndex,
                volume,
                ext,
            ),
        )
    }

    /**
     * Returns only the list from the response envelope and drops any other fields.
     */
    suspend fun playlists(): List<PlayListInfo> =
        api.playlists().playlists

    suspend fun playlistTrackIds(listId: Int): List<Int> =
        api.getPlaylistTrackIds(listId).ids

    /**
     * Uses the same endpoint as playlistTracksFull but keeps only the tracks list.
     */
    suspend fun playlistTracks(listId: Int): List<Track> =
        api.getPlaylistTracks(listId).tracks

    /**
     * Returns the whole envelope, for callers that need more of the response than the track list.
     */
    suspend fun playlistTracksFull(listId: Int): PlaylistTracksResponse =
        api.getPlaylistTracks(listId)

    suspend fun registerDevice(name: String) {
        api.registerDevice(DeviceRegisterRequest(name = name))
    }

    suspend fun search(query: String): List<SearchResult> =
        api.search(SearchBody(query = query))

    /**
     * The limit is fixed at 1, so at most one similar track is requested per call.
     */
    suspend fun similarTrack(trackId: Int, exclude: List<Int>): List<SearchResult> =
        api.similarTrack(trackId, ExcludeBody(exclude = exclude, limit = 1))

    /**
     * The limit is clamped to 1..10 before sending. A value of 0 becomes 1, 25 becomes 10, and 5
     * passes unchanged.
     */
    suspend fun randomTrack(exclude: List<Int>, limit: Int = 1): List<SearchResult> =
        api.randomTrack(ExcludeBody(exclude = exclude, limit = limit.coerceIn(1, 10)))

    suspend fun nextTrack(trackId: Int, exclude: List<Int>): List<SearchResult> =
        api.nextTrack(trackId, ExcludeBody(exclude = exclude, limit = 1))

    suspend fun prevTrack(trackId: Int, exclude: List<Int>): List<SearchResult> =
        api.prevTrack(trackId, ExcludeBody(exclude = exclude, limit = 1))

    suspend fun addToActivePlaylist(listId: Int, trackId: Int): AddTrackResponse {
        // The result is resolved in three steps. First the success body is used. If there is none,
        // the error body is parsed as AddTrackResponse. If neither gives a value, a failed
        // response is built from the status, e.g. "http_409".
        val response = api.addToActivePlaylist(listId, TrackIdBody(trackId = trackId))
        return response.body()
            ?: response.errorBody()?.let { body ->
                runCatching {
                    // runCatching turns malformed JSON into null, so a bad error body falls
                    // through to the http_ fallback instead of throwing.
                    Gson().fromJson(body.charStream(), AddTrackResponse::class.java)
                }.getOrNull()
            } ?: AddTrackResponse(success = false, error = "http_${response.code()}")
    }

    suspend fun guestList(): GuestListResponse = api.guestList()

    suspend fun guestAdd(trackId: Int): AddTrackResponse {
        // The guest endpoint returns a GuestAddResponse envelope. That envelope is mapped into
        // AddTrackResponse so callers handle guest and playlist adds the same way.
        val response = api.guestListAdd(TrackIdBody(trackId = trackId))
        // The error-body parse follows the same rule as addToActivePlaylist. When both bodies are
        // missing or unreadable, the elvis return exits early with an http_ status error.
        val envelope = response.body()
            ?: response.errorBody()?.let { body ->
                runCatching {
                    Gson().fromJson(body.charStream(), GuestAddResponse::class.java)
                }.getOrNull()
            }
            ?: return AddTrackResponse(success = false, error = "http_${response.code()}")
        // The envelope's ok becomes success. already, track, error and max are copied across
        // unchanged.
        return AddTrackResponse(
            success = envelope.ok,
            already = envelope.already,
            track = envelope.track,
            error = envelope.error,
            max = envelope.max,
        )
    }

    suspend fun guestRemove(trackId: Int): GuestRemoveResponse =
        api.guestListRemove(TrackIdBody(trackId = trackId))

    /**
     * Returns the raw boolean map from the server without checking any key.
     */
    suspend fun removeFromActivePlaylist(listId: Int, trackId: Int): Map<String, Boolean> =
        api.removeFromActivePlaylist(listId, TrackIdBody(trackId = trackId))

    suspend fun reorderPlaylist(listId: Int, trackIds: List<Int>): ReorderPlaylistResponse =
        api.reorderPlaylist(listId, ReorderPlaylistBody(trackIds = trackIds))

    suspend fun switchPlaylist(listId: Int): Map<String, Boolean> =
        api.switchPlaylist(listId)

    suspend fun createPlaylist(name: String, discoveryAllow: Boolean = true): CreatePlaylistResponse =
        api.createPlaylist(CreatePlaylistBody(name = name, discoveryAllow = discoveryAllow))

    suspend fun renamePlaylist(listId: Int, name: String, discoveryAllow: Boolean? = null): RenamePlaylistResponse =
        api.renamePlaylist(RenamePlaylistBody(listId, name, discoveryAllow))

    /**
     * currentListId is sent along with the list being deleted and may be null.
     */
    suspend fun deletePlaylist(listId: Int, currentListId: Int?): DeletePlaylistResponse =
        api.deletePlaylist(DeletePlaylistBody(listId, currentListId))

    suspend fun clearQueue(listId: Int): Map<String, Boolean> =
        api.clearQueue(listId)

    suspend fun shareTrack(trackId: Int): ShareResponse =
        api.shareTrack(trackId)

    suspend fun sharePlaylist(listId: Int): ShareResponse =
        api.sharePlaylist(listId)

    suspend fun trackForEdit(trackId: Int): TrackEditResponse =
        api.getTrackForEdit(trackId)

    suspend fun updateTrack(
        trackId: Int,
        title: String,
        artist: String,
        genre: String,
        tags: String,
        duration: Double?,
    ): TrackUpdateResponse =
        api.updateTrack(
            trackId,
            TrackUpdateBody(title = title, artist = artist, genre = genre, tags = tags, duration = duration),
        )

    suspend fun deleteTrack(trackId: Int): TrackDeleteResponse =
        api.deleteTrack(trackId)

    suspend fun recordPlay(trackId: Int) {
        api.recordPlay(trackId)
    }

    suspend fun quickPick(limit: Int = 12): List<SearchResult> =
        api.quickPick(limit)

    suspend fun devices(): List<DeviceInfo> =
        api.devices().devices

    /**
     * The name is trimmed before sending, so "  Phone " is stored as "Phone". The result is the
     * name echoed in the response, which may be null.
     */
    suspend fun renameDevice(deviceId: String, name: String): String? =
        api.renameDevice(deviceId, DeviceNameBody(name.trim())).name

    /**
     * Both conditions must hold: an HTTP error status, a missing body, or ok != true all yield
     * false.
     */
    suspend fun logoutDevice(deviceId: String): Boolean {
        val response = api.logoutDevice(deviceId)
        return response.isSuccessful && response.body()?.ok == true
    }

    /**
     * The arguments are passed to HandoffRequest by position, so their order must match its
     * constructor. The sixth position is always sent as null by this method. The result is the id
     * from the response.
     */
    @Suppress("LongParameterList")
    suspend fun createHandoff(
        toDeviceId: String,
        trackId: Int?,
        positionSec: Double,
        playlistId: Int?,
        currentIndex: Int?,
        shuffle: Boolean,
        endBehavior: String,
        discoverMode: String,
        continueOtherList: Boolean,
    ): Int? = api.createHandoff(
        HandoffRequest(
            toDeviceId,
            trackId,
            positionSec,
            playlistId,
            currentIndex,
            null,
            shuffle,
            endBehavior,
            discoverMode,
            continueOtherList,
        ),
    ).id

    /**
     * Returns null when the response carries no handoff.
     */
    suspend fun pollHandoff(): HandoffInfo? = api.pollHandoff().handoff

    /**
     * Returns the server's ok flag directly, with no HTTP status check.
     */
    suspend fun claimHandoff(id: Int): Boolean = api.claimHandoff(id).ok

    suspend fun cancelHandoff(id: Int): Boolean = api.cancelHandoff(id).ok

    /**
     * Unlike startMp3Conversion, this throws away the status code and relies on the api call for
     * error handling.
     */
    suspend fun convertMp3(url: String): Mp3JobResponse =
        api.convertMp3(Mp3ConvertBody(url))

    suspend fun mp3Status(jobId: String): Mp3JobResponse =
        api.mp3Status(jobId)

    /**
     * The HttpResult keeps the status code alongside the parsed body. The body comes from the
     * success body or, failing that, the error body read as the same type.
     */
    suspend fun ytSearch(q: String): HttpResult<YtSearchResponse> =
        api.ytSearch(q).toHttpResult(YtSearchResponse::class.java)

    /**
     * Starts a job whose id can later be passed to mp3ConversionStatus. A failed status still
     * carries any job fields the server sent in the error body.
     */
    suspend fun startMp3Conversion(url: String): HttpResult<Mp3JobResponse> =
        api.convertMp3Response(Mp3ConvertBody(url)).toHttpResult(Mp3JobResponse::class.java)

    /**
     * The code is always present in the result. The body is null when neither body exists or the
     * error JSON cannot be parsed.
     */
    suspend fun mp3ConversionStatus(jobId: String): HttpResult<Mp3JobResponse> =
        api.mp3StatusResponse(jobId).toHttpResult(Mp3JobResponse::class.java)

    // Without a success body, the error body is parsed as the same type.
    private fun <T> Response<T>.toHttpResult(type: Class<T>): HttpResult<T> =
        HttpResult(
            code(),
            body() ?: errorBody()?.let { body ->
                runCatching { Gson().fromJson(body.charStream(), type) }.getOrNull()
            },
        )

    suspend fun artistTracks(artistId: Int): ArtistTracksResponse =
        api.artistTracks(artistId)

    /**
     * A null artists field becomes an empty list, so callers never handle null.
     */
    suspend fun searchArtists(q: String): List<ArtistDto> =
        api.searchArtists(q).artists ?: emptyList()

    /**
     * The track, when given, is linked to the artist. The result is the artist from the response.
     */
    suspend fun createArtist(name: String, aliasName: String?, genre: String?, trackId: Int?): ArtistDto =
        api.createArtist(CreateArtistBody(name, aliasName, genre, trackId)).artist!!

    /**
     * A missing artists field likewise becomes an empty list.
     */
    suspend fun trackArtists(trackId: Int): List<ArtistDto> =
        api.trackArtists(trackId).artists ?: emptyList()

    /**
     * Sends the full list of artist ids for the track in one body. Returns the server's
     * LinkedArtistsResponse unchanged.
     */
    suspend fun setTrackArtists(trackId: Int, artistIds: List<Int>): LinkedArtistsResponse =
        api.setTrackArtists(trackId, TrackArtistsBody(artistIds))
}
