/*
 * Serves a Media3 media library session to outside browsers: it answers root, folder and search
 * requests and turns a chosen browse id into a playable queue with a start index and position.
 * Every asynchronous callback runs its work as a coroutine in the given scope through
 * serviceFuture, which completes a future with the result or with the thrown exception. Tracks and
 * playlists loaded along the way are kept in concurrent maps keyed by id, so later calls such as
 * resolveItem and playFromSearch can build MediaItems without another request. Several paths write
 * the shared PlaybackPolicy object (active playlist, shuffle, end behavior, guest flag). Browse
 * ids carry their kind in the companion object's prefixes, and the play and resolve methods parse
 * those same formats back.
 */
package com.gg.musicplayer.playback

import android.content.Context
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.model.PlayListInfo
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.model.UserLoadState
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.MusicRepository
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Library session callback; the repository defaults to one built on NetworkModule.api() but can be
 * passed in.
 */
class AutoLibrarySessionCallback(
    private val context: Context,
    private val scope: CoroutineScope,
    internal val repository: MusicRepository = MusicRepository(NetworkModule.api()),
) : MediaLibraryService.MediaLibrarySession.Callback {

    // Кеш за децата на браузваните папки.
    internal val childrenCache = ConcurrentHashMap<String, List<MediaItem>>()

    // Кеш за резултатите от търсене (onSearch/onGetSearchResult).
    private val searchCache = ConcurrentHashMap<String, List<MediaItem>>()

    // Заредени Track обекти по id - за съставяне на MediaItem.
    private val knownTracks = ConcurrentHashMap<Int, Track>()

    // Заредени плейлисти по id.
    private val knownPlaylists = ConcurrentHashMap<Int, PlayListInfo>()

    /**
     * Set only after NetworkModule.ensureGuestSession() returns without throwing, so later guest
     * loads skip that call; it is never reset here.
     */
    private var guestSessionReady = false

    init {
        // Гарантира, че PlaybackPolicy.repository е зададен.
        if (PlaybackPolicy.repository == null) {
            // Only fills an empty slot, so the first callback's repository stays in place and
            // later instances do not replace it.
            PlaybackPolicy.repository = repository
        }
    }

    // === Library root ===
    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> {
        // The root is a browsable, non-playable mixed folder whose children come from
        // onGetChildren.
        val rootItem = MediaItem.Builder()
            .setMediaId(ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .build(),
            )
            .build()
        val bundle = Bundle().apply {
            // Tells browsers that onSearch may be called for this library.
            putBoolean(EXTRA_SEARCH_SUPPORTED, true)
        }
        val rootParams = MediaLibraryService.LibraryParams.Builder().setExtras(bundle).build()
        // The root needs no loading, so the future is already complete.
        return Futures.immediateFuture(LibraryResult.ofItem(rootItem, rootParams))
    }

    // === Children (browsing) ===
    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = serviceFuture {
        // Each folder is loaded by GetChildrenLoader, which is given this callback and the
        // session; its invoke runs inside serviceFuture's coroutine.
        GetChildrenLoader(parentId, page, pageSize, params, this, session)()
    }

    // === Search ===
    override fun onSearch(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<Void>> = serviceFuture {
        // The full result list is cached under the raw query, and only the asking browser is told
        // the count; it then pages through onGetSearchResult.
        val items = searchItems(query)
        searchCache[query] = items
        session.notifySearchResultChanged(browser, query, items.size, params)
        LibraryResult.ofVoid()
    }

    /**
     * Pages from the cache filled by onSearch; the cache key is the untrimmed query while
     * searchItems trims it, so "abc " and "abc" are separate entries.
     */
    override fun onGetSearchResult(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = serviceFuture {
        val cached = searchCache[query]
        if (cached != null) {
            return@serviceFuture LibraryResult.ofItemList(ImmutableList.copyOf(cached.page(page, pageSize)), params)
        }
        // With no cached entry the search runs again and its results are cached for the next page.
        val items = searchItems(query)
        searchCache[query] = items
        LibraryResult.ofItemList(ImmutableList.copyOf(items.page(page, pageSize)), params)
    }

    // === Items from controllers ===
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
    ): ListenableFuture<MutableList<MediaItem>> {
        // Елементи без URI идват от браузването и трябва първо да се разрешат.
        if (mediaItems.any { it.localConfiguration?.uri == null }) {
            // If any item lacks a URI, every item goes through toQueueItem; items it cannot
            // resolve are passed on unchanged.
            return serviceFuture { mediaItems.map { toQueueItem(it) }.toMutableList() }
        }
        // All items already have URIs, so the list is handed back as is.
        return Futures.immediateFuture(mediaItems)
    }

    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        if (mediaItems.any { it.localConfiguration?.uri == null }) {
            return serviceFuture {
                // singleOrNull passes the item only when exactly one was sent and null otherwise,
                // together with this callback and the original arguments.
                resolveSetMediaItems(mediaItems.singleOrNull(), this, mediaSession, mediaItems, startIndex, startPositionMs)
            }
        }
        return Futures.immediateFuture(
            MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs),
        )
    }

    // === Resumption ===
    override fun onPlaybackResumption(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = serviceFuture {
        // Guest resumption replays the guest list from the last track stored in GuestPrefs; an
        // empty list fails the future.
        if (NetworkModule.isGuestMode()) {
            val tracks = loadGuestTracks()
            if (tracks.isEmpty()) throw UnsupportedOperationException("Гост списъкът е празен")
            val last = GuestPrefs(context).lastTrackId
            // indexOfFirst gives -1 when no id was stored or it is no longer in the list, and
            // coerceAtLeast turns that into the first track.
            val startIdx = tracks.indexOfFirst { last != null && it.id == last }.coerceAtLeast(0)
            return@serviceFuture resumeAt(tracks, startIdx)
        }
        // Without a guest or a logged-in user there is nothing to resume, so the future fails.
        if (!NetworkModule.isLoggedIn()) throw UnsupportedOperationException("Не е влязъл потребител")
        // The saved server state sets the policy, fills the track cache and picks the start track
        // by currentTrackId, falling back to index 0.
        val loaded = repository.loadState()
        applyLoadedPolicy(loaded)
        val tracks = loaded.trackList
        tracks.forEach { knownTracks[it.id] = it }
        val startIdx = tracks.indexOfFirst { it.id == loaded.currentTrackId }.coerceAtLeast(0)
        resumeAt(tracks, startIdx)
    }

    /**
     * Builds the resumed queue; an empty list or bad index gives no resume track and position 0.
     */
    private fun resumeAt(tracks: List<Track>, startIdx: Int): MediaSession.MediaItemsWithStartPosition {
        val items = tracks.map { it.toMediaItem(NetworkModule.baseUrl) }
        val resumeTrack = tracks.getOrNull(startIdx)
        val savedPos = resumeTrack?.let { ResumePoint.positionFor(context, it.id) } ?: 0L
        // durationHint is in seconds, e.g. 200.5 becomes 200500 ms; an unknown hint becomes 0.
        val durationMs = ((resumeTrack?.durationHint ?: 0.0) * 1000.0).toLong()
        // Keeps resumption out of the last 3 seconds: a saved 200000 with a 200500 ms track
        // becomes 197500; tracks of 3000 ms or less keep the saved value.
        val pos = if (durationMs > 3000L) savedPos.coerceAtMost(durationMs - 3000L) else savedPos
        return MediaSession.MediaItemsWithStartPosition(items, startIdx, pos)
    }

    // === Handlers for actual queue manipulation from external controllers ===

    /** Опашката на плейъра - избор на "queue:<pos>:<id>". */
    internal fun playFromQueue(player: Player, mediaId: String): MediaSession.MediaItemsWithStartPosition {
        // "queue:3:42" gives [3, 42]; non-numeric pieces are dropped by mapNotNull, so the require
        // checks that exactly two numbers remain.
        val parts = mediaId.removePrefix(QUEUE_TRACK_PREFIX).split(':').mapNotNull { it.toIntOrNull() }
        require(parts.size == 2) { "Невалиден mediaId: $mediaId" }
        val position = parts[0]
        val trackId = parts[1]

        // Copies the player's current queue, which is handed back whole so playback restarts on
        // the same items.
        val items = (0 until player.mediaItemCount).map { player.getMediaItemAt(it) }

        // The queue may have changed since the browse list was built, so the stored position is
        // used only if its item still carries that track id; otherwise the first match is used, or
        // index 0.
        val safePosition = when {
            items.getOrNull(position)?.mediaId == trackId.toString() -> position
            else -> items.indexOfFirst { it.mediaId == trackId.toString() }.coerceAtLeast(0)
        }

        return MediaSession.MediaItemsWithStartPosition(items, safePosition, 0L)
    }

    /** Плейлист трак - избор на "<playlistId>:<trackId>". */
    internal suspend fun playFromPlaylist(mediaId: String): MediaSession.MediaItemsWithStartPosition {
        // "7:42" gives playlist 7 and track 42; the same require checks for exactly two numbers.
        val parts = mediaId.removePrefix(PLAYLIST_TRACK_PREFIX).split(':').mapNotNull { it.toIntOrNull() }
        require(parts.size == 2) { "Невалиден mediaId: $mediaId" }
        val listId = parts[0]
        val trackId = parts[1]

        // The whole list is loaded and its tracks cached so resolveItem can later build items for
        // them.
        val full = repository.playlistTracksFull(listId)
        full.tracks.forEach { knownTracks[it.id] = it }

        // If this list is not the active one yet, switch it on the server; failures are ignored.
        if (PlaybackPolicy.activePlaylistId != listId) {
            try {
                repository.switchPlaylist(listId)
            } catch (e: Exception) {
            }
        }
        // A missing is_discovery_allow counts as allowed; only 0 turns discovery off.
        val allowDiscovery = (full.is_discovery_allow ?: 1) != 0
        // The policy is updated locally even when the server switch above failed.
        PlaybackPolicy.activePlaylistId = listId
        PlaybackPolicy.activePlaylistDiscoveryAllowed = allowDiscovery
        // Listeners get a PlayListInfo rebuilt from the loaded list, with the track count and the
        // discovery flag as 1 or 0; the call does not wait for them.
        notifyPlaylistSwitched(
            PlayListInfo(full.id, full.title, full.locked, full.tracks.size, if (allowDiscovery) 1 else 0),
            full.tracks,
        )

        // A track missing from the list falls back to the first track.
        val startIndex = full.tracks.indexOfFirst { it.id == trackId }.coerceAtLeast(0)
        val items = full.tracks.map { it.toMediaItem(NetworkModule.baseUrl) }
        return MediaSession.MediaItemsWithStartPosition(items, startIndex, 0L)
    }

    /** Резултат от търсене - избор на "search:<id>" -> добави в активния и играй от него. */
    internal suspend fun playFromSearch(mediaId: String): MediaSession.MediaItemsWithStartPosition {
        // "search:42" gives 42; anything non-numeric fails the future.
        val trackId = mediaId
            .removePrefix(SEARCH_TRACK_PREFIX)
            .toIntOrNull()
            ?: throw IllegalArgumentException("Невалиден mediaId: $mediaId")

        if (NetworkModule.isGuestMode()) return playFromSearchGuest(trackId)

        // Uses the active playlist from the policy; otherwise it loads the saved state, which also
        // applies its policy, and a failed load leaves no active list.
        val activeListId = PlaybackPolicy.activePlaylistId
            ?: try {
                val loaded = repository.loadState()
                applyLoadedPolicy(loaded)
                loaded.activePlaylistId
            } catch (e: Exception) {
                null
            }
        if (activeListId != null) {
            // A failed add is treated the same as no response, which leads to the single-track
            // fallback below.
            val response = try {
                repository.addToActivePlaylist(activeListId, trackId)
            } catch (e: Exception) {
                null
            }
            // "success" or "already" means the track is now in the active list, so the whole list
            // plays from that track.
            if (response?.success == true || response?.already == true) {
                return playFromPlaylist("$activeListId:$trackId")
            }
        }
        // Single-track fallback built from the track cached by searchItems; an uncached id throws
        // IllegalStateException and fails the future.
        val track = knownTracks[trackId] ?: error("Непозната песен $trackId")
        val items = listOf(track.toMediaItem(NetworkModule.baseUrl))
        return MediaSession.MediaItemsWithStartPosition(items, 0, 0L)
    }

    // === Guest mode ===

    private suspend fun ensureGuestSession() {
        // Skips the session call once it has succeeded.
        if (guestSessionReady) return
        NetworkModule.ensureGuestSession()
        guestSessionReady = true
    }

    /**
     * Each call refetches the guest list, applies its policy with a null max taken as 0, and
     * caches the tracks.
     */
    internal suspend fun loadGuestTracks(): List<Track> {
        ensureGuestSession()
        val response = repository.guestList()
        applyGuestPolicy(response.max ?: 0)
        response.tracks.forEach { knownTracks[it.id] = it }
        return response.tracks
    }

    /**
     * Resets list-related policy for guests: no active playlist, discovery allowed, no continuing
     * into other lists and discover mode "next".
     */
    private fun applyGuestPolicy(max: Int) {
        val prefs = GuestPrefs(context)
        if (!PlaybackPolicy.guest) {
            PlaybackPolicy.guest = true
        }
        PlaybackPolicy.playlistMaxTracks = max
        PlaybackPolicy.activePlaylistId = null
        PlaybackPolicy.activePlaylistDiscoveryAllowed = true
        PlaybackPolicy.continueOtherList = false
        PlaybackPolicy.playlistsInOrder = emptyList()
        PlaybackPolicy.discoverMode = "next"
        PlaybackPolicy.shuffle = prefs.shuffle
        // "discover" only when discovery is on and shuffle is off, e.g. discover on with shuffle
        // on gives "stop".
        PlaybackPolicy.endBehavior = if (prefs.discover && !prefs.shuffle) "discover" else "stop"
    }

    /**
     * Browsable folder for the guest list; its children are built by loadGuestTrackItems.
     */
    internal fun guestListFolder() = MediaItem.Builder()
        .setMediaId(GUEST_LIST_ID)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle("Моят списък")
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                .build(),
        )
        .build()

    internal suspend fun loadGuestTrackItems(currentTrackId: Int?): List<MediaItem> {
        // A failed load yields an empty folder rather than a failed browse request.
        val tracks = try {
            loadGuestTracks()
        } catch (e: Exception) {
            return emptyList()
        }
        return tracks.map { track ->
            track.toBrowseTrackItem(
                mediaId = "$GUEST_TRACK_PREFIX${track.id}",
                isCurrent = track.id == currentTrackId,
            )
        }
    }

    /**
     * Plays the freshly loaded guest list starting at the chosen track, or at index 0 if the track
     * is gone.
     */
    internal suspend fun playFromGuestList(mediaId: String): MediaSession.MediaItemsWithStartPosition {
        val trackId = mediaId
            .removePrefix(GUEST_TRACK_PREFIX)
            .toIntOrNull()
            ?: throw IllegalArgumentException("Невалиден mediaId: $mediaId")
        val tracks = loadGuestTracks()
        val startIndex = tracks.indexOfFirst { it.id == trackId }.coerceAtLeast(0)
        val items = tracks.map { it.toMediaItem(NetworkModule.baseUrl) }
        return MediaSession.MediaItemsWithStartPosition(items, startIndex, 0L)
    }

    private suspend fun playFromSearchGuest(trackId: Int): MediaSession.MediaItemsWithStartPosition {
        // A failed session setup or add request counts as no response.
        val added = try {
            ensureGuestSession()
            repository.guestAdd(trackId)
        } catch (e: Exception) {
            null
        }
        if (added?.success == true || added?.already == true) {
            val tracks = try {
                loadGuestTracks()
            } catch (e: Exception) {
                null
            }
            // -1 when the list failed to load or the track is not in it, which sends control to
            // the fallback below.
            val startIndex = tracks?.indexOfFirst { it.id == trackId } ?: -1
            if (tracks != null && startIndex >= 0) {
                // The append notice goes out only for a newly added track, in a coroutine that is
                // not awaited.
                if (added?.already != true) {
                    val addedTrack = tracks[startIndex]
                    scope.launch { notifyTrackAppended(addedTrack) }
                }
                val items = tracks.map { it.toMediaItem(NetworkModule.baseUrl) }
                return MediaSession.MediaItemsWithStartPosition(items, startIndex, 0L)
            }
        }

        val track = knownTracks[trackId] ?: error("Непозната песен $trackId")
        val items = listOf(track.toMediaItem(NetworkModule.baseUrl))
        return MediaSession.MediaItemsWithStartPosition(items, 0, 0L)
    }

    /**
     * Разрешава mediaId от текущата опашка в реален MediaItem с валиден URI.
     */
    internal fun resolveItem(item: MediaItem): MediaItem? {
        // Items that already have a URI are used as they are.
        if (item.localConfiguration?.uri != null) return item
        // Returns null when the id cannot be parsed or the track was never cached, so toQueueItem
        // keeps the original item.
        val id = trackIdFromMediaId(item.mediaId) ?: return null
        val track = knownTracks[id] ?: return null
        return track.toMediaItem(NetworkModule.baseUrl)
    }

    /**
     * Взима Id на трака от mediaId-те в плейлиста, опашката, търсенето и гост списъка.
     */
    private fun trackIdFromMediaId(mediaId: String): Int? = when {
        // For "queue:3:42", "7:42", "search:42", "guest:42" or a plain "42" the result is 42; a
        // non-numeric tail gives null.
        mediaId.startsWith(PLAYLIST_TRACK_PREFIX) ||
            mediaId.startsWith(QUEUE_TRACK_PREFIX) ->
            mediaId.substringAfterLast(':').toIntOrNull()
        mediaId.startsWith(SEARCH_TRACK_PREFIX) ->
            mediaId.removePrefix(SEARCH_TRACK_PREFIX).toIntOrNull()
        mediaId.startsWith(GUEST_TRACK_PREFIX) ->
            mediaId.removePrefix(GUEST_TRACK_PREFIX).toIntOrNull()
        else -> mediaId.toIntOrNull()
    }

    /** Разрешеният MediaItem или оригиналният, ако не може да се разреши. */
    internal fun toQueueItem(item: MediaItem): MediaItem = resolveItem(item) ?: item

    // === Playlists & tracks loaders ===

    internal suspend fun loadPlaylistItems(): List<MediaItem> {
        // Without a logged-in user, or when the request fails, the folder is empty.
        if (!NetworkModule.isLoggedIn()) return emptyList()
        val lists = try {
            repository.playlists()
        } catch (e: Exception) {
            return emptyList()
        }
        // Caches each list; playlistsInOrder is filled only when empty, so the first loaded order
        // stays until applyGuestPolicy clears it.
        lists.forEach { knownPlaylists[it.id] = it }
        if (PlaybackPolicy.playlistsInOrder.isEmpty()) {
            PlaybackPolicy.playlistsInOrder = lists
        }
        // Each playlist becomes a browsable folder "playlist:<id>"; a null title shows as empty.
        return lists.map { list ->
            MediaItem.Builder()
                .setMediaId(PLAYLIST_ID_PREFIX + list.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(list.title.orEmpty())
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                        .build(),
                )
                .build()
        }
    }

    /**
     * Track ids take the form "<listId>:<trackId>", which playFromPlaylist parses; a failed
     * request yields an empty folder.
     */
    internal suspend fun loadTrackItems(listId: Int, currentTrackId: Int?): List<MediaItem> {
        val tracks = try {
            repository.playlistTracks(listId)
        } catch (e: Exception) {
            return emptyList()
        }
        tracks.forEach { knownTracks[it.id] = it }
        val activeId = PlaybackPolicy.activePlaylistId
        // Marks the current track only when the browsed list is the active playlist.
        val isActive = activeId != null && listId == activeId
        return tracks.map { track ->
            track.toBrowseTrackItem(
                mediaId = "$listId:${track.id}",
                isCurrent = isActive && track.id == currentTrackId,
            )
        }
    }

    // === Now Playing (whole current queue) ===
    internal fun nowPlayingFolder(player: Player): MediaItem? {
        // Null when the player has no current item.
        val current = player.currentMediaItem ?: return null
        return MediaItem.Builder()
            .setMediaId(NOW_PLAYING_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Сега свири")
                    .setSubtitle(current.mediaMetadata.title)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                    .build(),
            )
            .build()
    }

    /**
     * Lists the whole queue, starting at the current track and wrapping around.
     */
    internal fun nowPlayingItems(player: Player): List<MediaItem> {
        val count = player.mediaItemCount
        if (count == 0) return emptyList()

        // coerceIn keeps the index inside the queue even if the player reports one outside it.
        val currentIndex = player.currentMediaItemIndex.coerceIn(0, count - 1)
        // With 5 items and the current index 3 the order is 3, 4, 0, 1, 2.
        val order = (0 until count).map { (it + currentIndex) % count }
        return order.map { position ->
            val queueItem = player.getMediaItemAt(position)
            val metadata = queueItem.mediaMetadata.buildUpon().apply {
                if (position == currentIndex) {
                    setTitle("${queueItem.mediaMetadata.title ?: ""}")
                }
            }.setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build()

            // The id "queue:<position>:<original id>" lets playFromQueue find the queue slot
            // again.
            queueItem.buildUpon()
                .setMediaId("$QUEUE_TRACK_PREFIX$position:${queueItem.mediaId}")
                .setMediaMetadata(metadata)
                .build()
        }
    }

    // === Search ===

    internal suspend fun searchItems(query: String): List<MediaItem> {
        // Requires a logged-in or guest user; a blank query returns nothing without a request.
        if ((!NetworkModule.isLoggedIn() && !NetworkModule.isGuestMode()) || query.isBlank()) return emptyList()
        val results = try {
            repository.search(query.trim())
        } catch (e: Exception) {
            // A failed search is treated as no results.
            emptyList()
        }
        return results
            .map { it.toTrack() }
            .map { track ->
                knownTracks[track.id] = track
                // Results are cached in knownTracks so playFromSearch and resolveItem can build
                // items from them later.
                track.toBrowseTrackItem(mediaId = SEARCH_TRACK_PREFIX + track.id)
            }
    }

    /**
     * Играем MediaItem за браузване с дадения mediaId.
     */
    private fun Track.toBrowseTrackItem(mediaId: String, isCurrent: Boolean = false): MediaItem {
        // The item keeps the URI from toMediaItem, gets playable music metadata and takes the
        // given browse id.
        val base = toMediaItem(NetworkModule.baseUrl)
        val metadata = base.mediaMetadata.buildUpon().apply {
            if (isCurrent) setTitle("${base.mediaMetadata.title ?: ""}")
        }.setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .build()

        return base.buildUpon()
            .setMediaId(mediaId)
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Arguments are passed by position, so their order must match Track's constructor.
     */
    private fun SearchResult.toTrack() = Track(
        id,
        title,
        artist,
        url,
        duration,
        artwork,
        album,
        full_title,
    )

    // === Policy helpers ===

    private fun applyLoadedPolicy(loaded: UserLoadState) {
        // Only values present in the saved state overwrite the policy; absent ones keep the
        // previous setting.
        loaded.extra?.shuffle?.let { PlaybackPolicy.shuffle = it }
        loaded.extra?.endBehavior?.let { PlaybackPolicy.endBehavior = it }
        loaded.extra?.continueOtherList?.let { PlaybackPolicy.continueOtherList = it }
        // Discover modes outside the listed five are ignored.
        loaded.extra?.discoverMode?.takeIf { it in setOf("similar", "random", "next", "prev", "cycle") }?.let {
            PlaybackPolicy.discoverMode = it
        }

        val listAllow = (loaded.playList?.is_discovery_allow ?: 1) != 0
        // "discover" falls back to "stop" when the active list forbids discovery; a missing flag
        // counts as allowed.
        if (PlaybackPolicy.endBehavior == "discover" && !listAllow) {
            PlaybackPolicy.endBehavior = "stop"
        }
        // Written even when null, which clears the active playlist.
        PlaybackPolicy.activePlaylistId = loaded.activePlaylistId
        PlaybackPolicy.activePlaylistDiscoveryAllowed = listAllow
    }

    /**
     * Асинхронно съобщава за смяната на активния плейлист.
     */
    private fun notifyPlaylistSwitched(info: PlayListInfo, tracks: List<Track>) {
        // Runs the listener in a coroutine if one is set; nothing waits for it.
        scope.launch {
            PlaybackPolicy.onPlaylistSwitched?.invoke(info, tracks)
        }
    }

    // === Futures and paging ===

    private fun <T> serviceFuture(block: suspend () -> T): ListenableFuture<T> {
        // Any exception thrown by block becomes a failed future instead of escaping the coroutine.
        val future = SettableFuture.create<T>()
        scope.launch {
            runCatching { block() }
                .onSuccess(future::set)
                .onFailure(future::setException)
        }
        return future
    }

    /**
     * Lets code outside this class use the same paging rules.
     */
    internal fun <T> page(list: List<T>, page: Int, pageSize: Int): List<T> = list.page(page, pageSize)

    private fun <T> List<T>.page(page: Int, pageSize: Int): List<T> {
        // A page size of zero or less, or Int.MAX_VALUE, returns the whole list.
        if (pageSize <= 0 || pageSize == Int.MAX_VALUE) return this
        // Long math avoids Int overflow; with 70 items and page size 20, page 3 gives 60 to 70 and
        // page 4 starts at 80, so it is empty.
        val startLong = page.toLong() * pageSize.toLong()
        if (startLong >= size) return emptyList()
        val start = startLong.toInt()
        val end = minOf(size.toLong(), startLong + pageSize.toLong()).toInt()
        // subList returns a view of the list rather than a copy.
        return subList(start, end)
    }

    /**
     * Browse ids and prefixes shared by the loaders, the play methods and trackIdFromMediaId.
     */
    private companion object {
        const val ROOT_ID = "root"
        const val NOW_PLAYING_ID = "now_playing"
        const val PLAYLIST_ID_PREFIX = "playlist:"

        // Плейлист траковете нямат префикс: "<listId>:<trackId>".
        const val PLAYLIST_TRACK_PREFIX = ""

        const val QUEUE_TRACK_PREFIX = "queue:"
        const val SEARCH_TRACK_PREFIX = "search:"
        const val GUEST_LIST_ID = "guest_list"
        const val GUEST_TRACK_PREFIX = "guest:"

        /**
         * Root extra key that browsers check for search support.
         */
        const val EXTRA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
    }
}
