/*
 * Declares the backend's HTTP endpoints as suspend functions for Retrofit, which builds the
 * implementation at runtime and maps each annotated path, resolved against the Retrofit base URL,
 * plus its @Path, @Query and @Body arguments onto a request. Methods typed Response<T> give the
 * caller the status code and error body, while methods typed as the body alone throw on a non-2xx
 * status, so error handling depends on which kind is called. Bodies are encoded and decoded by
 * whatever converter the Retrofit instance was built with. The endpoints cover accounts, devices,
 * playlists and the queue, search and track navigation, MP3 conversion jobs, playback handoff, the
 * guest list and artists.
 */
package com.gg.musicplayer.data.network

import com.gg.musicplayer.data.model.AuthOkResponse
import com.gg.musicplayer.data.model.AuthRequest
import com.gg.musicplayer.data.model.AuthResponse
import com.gg.musicplayer.data.model.BootstrapResponse
import com.gg.musicplayer.data.model.DeviceRegisterRequest
import com.gg.musicplayer.data.model.DeviceRegisterResponse
import com.gg.musicplayer.data.model.ForgotPasswordRequest
import com.gg.musicplayer.data.model.GoogleAuthRequest
import com.gg.musicplayer.data.model.LogoutRequest
import com.gg.musicplayer.data.model.MeResponse
import com.gg.musicplayer.data.model.PlaylistsResponse
import com.gg.musicplayer.data.model.ResendVerificationRequest
import com.gg.musicplayer.data.model.ResetPasswordRequest
import com.gg.musicplayer.data.model.SaveStateRequest
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.model.SharedTrackResponse
import com.gg.musicplayer.data.model.UserLoadState
import com.gg.musicplayer.data.model.VerifyEmailRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * The auth calls return Response so a rejected registration, login or token exchange can be
     * read from its status and error body rather than caught as an exception.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: AuthRequest): Response<AuthResponse>

    @POST("api/auth/google")
    suspend fun googleAuth(@Body body: GoogleAuthRequest): Response<AuthResponse>

    @POST("api/auth/login")
    suspend fun login(@Body body: AuthRequest): Response<AuthResponse>

    @POST("api/auth/verify")
    suspend fun verifyEmail(@Body body: VerifyEmailRequest): Response<AuthOkResponse>

    @POST("api/auth/verify/resend")
    suspend fun resendVerification(@Body body: ResendVerificationRequest): Response<AuthOkResponse>

    @POST("api/auth/forgot")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): Response<AuthOkResponse>

    @POST("api/auth/reset")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): Response<AuthOkResponse>

    /**
     * The default argument means logout() with no arguments still posts a freshly built
     * LogoutRequest; the reply is decoded as a map of boolean flags.
     */
    @POST("api/auth/logout")
    suspend fun logout(@Body body: LogoutRequest = LogoutRequest()): Map<String, Boolean>

    @GET("api/me")
    suspend fun me(): MeResponse

    @GET("api/devices")
    suspend fun devices(): DevicesResponse

    @POST("api/devices/register")
    suspend fun registerDevice(@Body body: DeviceRegisterRequest): DeviceRegisterResponse

    /**
     * Retrofit URL-encodes deviceId before putting it in the path segment, so ids with reserved
     * characters still form a single segment.
     */
    @POST("api/devices/{deviceId}/name")
    suspend fun renameDevice(
        @Path("deviceId") deviceId: String,
        @Body body: DeviceNameBody,
    ): DeviceNameResponse

    /**
     * Returned as Response so a failed device logout surfaces as a status code instead of an
     * exception.
     */
    @POST("api/devices/{deviceId}/logout")
    suspend fun logoutDevice(@Path("deviceId") deviceId: String): Response<DeviceLogoutResponse>

    @GET("api/bootstrap")
    suspend fun bootstrap(): BootstrapResponse

    @POST("api/user-save-state")
    suspend fun saveUserState(@Body body: SaveStateRequest): Map<String, Boolean>

    @GET("api/switch-playlist/{listId}")
    suspend fun switchPlaylist(@Path("listId") listId: Int): Map<String, Boolean>

    /**
     * Returned as Response so the caller sees the HTTP status alongside AddTrackResponse fields
     * such as already, max and the playlist_full error.
     */
    @POST("api/add-to-active-playlist/{listId}")
    suspend fun addToActivePlaylist(
        @Path("listId") listId: Int,
        @Body body: TrackIdBody,
    ): Response<AddTrackResponse>

    @POST("api/remove-from-active-playlist/{listId}")
    suspend fun removeFromActivePlaylist(
        @Path("listId") listId: Int,
        @Body body: TrackIdBody,
    ): Map<String, Boolean>

    @POST("api/clear-queue/{listId}")
    suspend fun clearQueue(@Path("listId") listId: Int): Map<String, Boolean>

    @POST("api/search")
    suspend fun search(@Body body: SearchBody): List<SearchResult>

    @GET("api/s/{token}")
    suspend fun resolveShare(@Path("token") token: String): SharedTrackResponse

    /**
     * With the default, quickPick() sends ?limit=12; a non-null Int is always added to the query
     * string.
     */
    @GET("api/history/quick-pick")
    suspend fun quickPick(@Query("limit") limit: Int = 12): List<SearchResult>

    @GET("api/playlist-tracks/{listId}")
    suspend fun getPlaylistTracks(@Path("listId") listId: Int): PlaylistTracksResponse

    @GET("api/playlist-track-ids/{listId}")
    suspend fun getPlaylistTrackIds(@Path("listId") listId: Int): PlaylistTrackIdsResponse

    @GET("api/playlists")
    suspend fun playlists(): PlaylistsResponse

    @POST("api/create-playlist")
    suspend fun createPlaylist(@Body body: CreatePlaylistBody): CreatePlaylistResponse

    @POST("api/rename-playlist")
    suspend fun renamePlaylist(@Body body: RenamePlaylistBody): RenamePlaylistResponse

    @POST("api/delete-playlist")
    suspend fun deletePlaylist(@Body body: DeletePlaylistBody): DeletePlaylistResponse

    @POST("api/reorder-playlist/{listId}")
    suspend fun reorderPlaylist(
        @Path("listId") listId: Int,
        @Body body: ReorderPlaylistBody,
    ): ReorderPlaylistResponse

    @POST("api/playlist/{listId}/share")
    suspend fun sharePlaylist(@Path("listId") listId: Int): ShareResponse

    @POST("api/track/{trackId}/share")
    suspend fun shareTrack(@Path("trackId") trackId: Int): ShareResponse

    @POST("api/track/{trackId}/play")
    suspend fun recordPlay(@Path("trackId") trackId: Int): Map<String, Boolean>

    /**
     * nextTrack, prevTrack, randomTrack and similarTrack all post an ExcludeBody and decode a list
     * of SearchResult, so an empty JSON array arrives as an empty list rather than an error.
     */
    @POST("api/next-track/{trackId}")
    suspend fun nextTrack(
        @Path("trackId") trackId: Int,
        @Body body: ExcludeBody,
    ): List<SearchResult>

    @POST("api/prev-track/{trackId}")
    suspend fun prevTrack(
        @Path("trackId") trackId: Int,
        @Body body: ExcludeBody,
    ): List<SearchResult>

    @POST("api/random-track")
    suspend fun randomTrack(@Body body: ExcludeBody): List<SearchResult>

    @POST("api/similar-track/{trackId}")
    suspend fun similarTrack(
        @Path("trackId") trackId: Int,
        @Body body: ExcludeBody,
    ): List<SearchResult>

    @POST("api/track/{trackId}/delete")
    suspend fun deleteTrack(@Path("trackId") trackId: Int): TrackDeleteResponse

    @GET("api/track/{trackId}")
    suspend fun getTrackForEdit(@Path("trackId") trackId: Int): TrackEditResponse

    @POST("api/track/{trackId}/update")
    suspend fun updateTrack(
        @Path("trackId") trackId: Int,
        @Body body: TrackUpdateBody,
    ): TrackUpdateResponse

    /**
     * The q value is URL-encoded into the query string by Retrofit.
     */
    @GET("api/yt-search")
    suspend fun ytSearch(@Query("q") q: String): Response<YtSearchResponse>

    /**
     * convertMp3 and convertMp3Response post to the same route: the first throws on a non-2xx
     * status, the second returns that status with the error body.
     */
    @POST("api/mp3/convert")
    suspend fun convertMp3(@Body body: Mp3ConvertBody): Mp3JobResponse

    @POST("api/mp3/convert")
    suspend fun convertMp3Response(@Body body: Mp3ConvertBody): Response<Mp3JobResponse>

    /**
     * Same pairing as the convert calls: both read a job by its jobId, one throwing on a non-2xx
     * status and one returning the Response.
     */
    @GET("api/mp3/status/{jobId}")
    suspend fun mp3Status(@Path("jobId") jobId: String): Mp3JobResponse

    @GET("api/mp3/status/{jobId}")
    suspend fun mp3StatusResponse(@Path("jobId") jobId: String): Response<Mp3JobResponse>

    @POST("api/playback/handoff")
    suspend fun createHandoff(@Body body: HandoffRequest): HandoffCreateResponse

    @GET("api/playback/handoff/poll")
    suspend fun pollHandoff(): HandoffPollResponse

    @POST("api/playback/handoff/{id}/claim")
    suspend fun claimHandoff(@Path("id") id: Int): HandoffOkResponse

    @POST("api/playback/handoff/{id}/cancel")
    suspend fun cancelHandoff(@Path("id") id: Int): HandoffOkResponse

    /**
     * Guest routes sit under api/guest/, the prefix AuthInterceptor checks before attaching stored
     * guest cookies; only guestListAdd returns a Response here.
     */
    @POST("api/guest/list/add")
    suspend fun guestListAdd(@Body body: TrackIdBody): Response<GuestAddResponse>

    @POST("api/guest/list/remove")
    suspend fun guestListRemove(@Body body: TrackIdBody): GuestRemoveResponse

    @GET("api/guest/list")
    suspend fun guestList(): GuestListResponse

    @GET("api/user-load-state")
    suspend fun getUserLoadState(): UserLoadState

    @GET("api/artists/{artistId}/tracks")
    suspend fun artistTracks(@Path("artistId") artistId: Int): ArtistTracksResponse

    @GET("api/artists/search")
    suspend fun searchArtists(@Query("q") q: String): ArtistsResponse

    @POST("api/artists/create")
    suspend fun createArtist(@Body body: CreateArtistBody): CreateArtistResponse

    @GET("api/track/{trackId}/artists")
    suspend fun trackArtists(@Path("trackId") trackId: Int): LinkedArtistsResponse

    /**
     * Posting the artist links returns the same LinkedArtistsResponse shape that trackArtists
     * reads.
     */
    @POST("api/track/{trackId}/artists")
    suspend fun setTrackArtists(
        @Path("trackId") trackId: Int,
        @Body body: TrackArtistsBody,
    ): LinkedArtistsResponse
}
