/*
 * Drives PlaybackService through a MediaBrowser the way an outside browsing client does, against
 * the test server. Each test first sets up server state (a signed-in user with a list, or guest
 * mode), then connect() starts the service and binds the browser, and children, search and play
 * read tree nodes and start items. setUp resets the static PlaybackPolicy fields and the test
 * client so one test's values don't carry into the next. tearDown releases the browser before
 * destroying the service, and it needs connect() to have run because both fields are lateinit.
 */
package com.gg.musicplayer.playback

import android.app.Application
import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.MainActivity
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The media browser as a car or another app sees it: a MediaBrowser bound to PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class AutoLibraryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, not a stored value: each read builds a new MusicRepository from whatever
     * NetworkModule.api() returns at that moment, so a later login or guest switch is used.
     */
    private val repo get() = MusicRepository(NetworkModule.api())
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var browser: MediaBrowser

    @Before
    fun setUp() {
        TestServer.resetClient()
        PlaybackPolicy.guest = false
        PlaybackPolicy.activePlaylistId = null
        PlaybackPolicy.endBehavior = "stop"
    }

    @After
    fun tearDown() {
        browser.release()
        service.destroy()
    }

    /**
     * Waits through PlaybackHost.runUntil until isDone, so the following get() returns at once
     * with the value or throws the future's failure.
     */
    private fun <T> ListenableFuture<T>.await(): T = also { PlaybackHost.runUntil { isDone } }.get()

    private fun connect() {
        service = PlaybackHost.startService(app)
        browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync().await()
    }

    /** Signs the seed user in with its default list holding Night Drive, Chrome Skyline and Afterglow; returns the list id. */
    private fun userWithAList(): Int = runBlocking {
        AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login("user@gg.example", "user12345").getOrThrow()
        // single() requires the seed user to have exactly one playlist; tracks 4, 5 and 6 are
        // added in that order, which is why later queues read "4", "5", "6".
        repo.playlists().single().id.also { list -> (4..6).forEach { repo.addToActivePlaylist(list, it) } }
    }

    /**
     * page and size go straight to getChildren; value!! fails the test if the result carries no
     * list, as an error result would.
     */
    private fun children(id: String, page: Int = 0, size: Int = 50) = browser.getChildren(id, page, size, null).await().value!!
    /**
     * search() only reports a count, so the items come from a second call, getSearchResult, for
     * the first 50; awaiting the first future means the query is handled before results are asked
     * for.
     */
    private fun search(query: String) = browser.search(query, null).await().let { browser.getSearchResult(query, 0, 50, null).await().value!! }
    private fun titles(items: List<MediaItem>) = items.map { it.mediaMetadata.title.toString() }
    /**
     * Reads the mediaId of every item in the browser's timeline, in queue order.
     */
    private fun queue() = (0 until browser.mediaItemCount).map { browser.getMediaItemAt(it).mediaId }

    private fun play(item: MediaItem, trackId: Int) {
        browser.setMediaItem(item)
        browser.prepare()
        browser.play()
        // Waits on the current item's id rather than the played item's, since a browse node's id
        // (such as "guest:4") differs from the track id the player ends up on.
        PlaybackHost.runUntil { browser.isPlaying && browser.currentMediaItem?.mediaId == "$trackId" }
    }

    @Test
    fun userPlaysFromAPlaylistTheQueueAndSearch() {
        val list = userWithAList()
        connect()
        // params!! fails if the root arrives without params; the extras key is the standard
        // Android browse flag for search support.
        assertTrue(browser.getLibraryRoot(null).await().params!!.extras.getBoolean("android.media.browse.SEARCH_SUPPORTED"))
        val lists = children("root")
        // Before anything plays, the root lists only the user's playlists, here the single
        // "Default".
        assertEquals(listOf("Default"), titles(lists))
        val tracks = children(lists.single().mediaId)
        assertEquals(listOf("Night Drive", "Chrome Skyline", "Afterglow"), titles(tracks))

        // Playing the second track queues the whole list, 4, 5 and 6, not just the chosen track.
        play(tracks[1], 5)
        assertEquals(listOf("4", "5", "6"), queue())
        // Once a queue exists, now_playing is listed first, and playlist nodes use ids of the form
        // "playlist:<id>".
        assertEquals(listOf("now_playing", "playlist:$list"), children("root").map { it.mediaId })
        val nowPlaying = children("now_playing")
        // now_playing starts at the current item and wraps: with 5 current it lists 5, 6, 4. Page
        // 1 of size 2 therefore holds only the third entry, Night Drive.
        assertEquals(listOf("Chrome Skyline", "Afterglow", "Night Drive"), titles(nowPlaying))
        assertEquals(listOf("Night Drive"), titles(children("now_playing", page = 1, size = 2)))
        // Choosing from now_playing moves within the existing queue, which stays 4, 5, 6.
        play(nowPlaying[1], 6)
        assertEquals(listOf("4", "5", "6"), queue())

        // A search result joins the active list and plays from it.
        play(search("Paper").single(), 10)
        // Track 10 from search is appended both to the player's queue and to the server's
        // playlist.
        assertEquals(listOf("4", "5", "6", "10"), queue())
        assertEquals(listOf(4, 5, 6, 10), runBlocking { repo.playlistTracks(list) }.map { it.id })
    }

    @Test
    fun guestPlaysFromSearchTheGuestListAndVoiceSearchWithoutPrevious() {
        NetworkModule.setGuestMode(true)
        // No discover-ahead racing the voice search's new queue.
        GuestPrefs(app).discover = false
        connect()
        // Before playing, the guest root holds only guest_list.
        assertEquals(listOf("guest_list"), children("root").map { it.mediaId })
        play(search("Night Drive").single(), 4)
        // In guest mode both previous commands are unavailable to the client after play starts.
        assertFalse(browser.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
        assertFalse(browser.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM))
        assertEquals(listOf("now_playing", "guest_list"), children("root").map { it.mediaId })
        val guestList = children("guest_list")
        // Guest list ids are the track id prefixed with "guest:"; Night Drive (4), played from
        // search, comes first.
        assertEquals("guest:4", guestList.first().mediaId)
        play(guestList.last(), guestList.last().mediaId.removePrefix("guest:").toInt())

        // Carries only a search query in its request metadata, as a voice request does; the
        // service resolves it to the queue 4, 5, 6 starting at 4.
        val voice = MediaItem.Builder()
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery("Neon Harbor").build()).build()
        play(voice, 4)
        assertEquals(listOf("4", "5", "6"), queue())
    }

    @Test
    fun resumptionReturnsTheSavedTrackAndPosition() {
        val list = userWithAList()
        connect()
        play(children("playlist:$list")[1], 5)
        val note = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification's content intent opens MainActivity.
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(note.contentIntent).savedIntent.component)
        browser.seekTo(30_000)
        browser.pause()
        // Waits on the service's own static flag, not just the browser, so the service sees itself
        // paused before the task is removed.
        PlaybackHost.runUntil { !PlaybackService.isPlaying }
        // Swiped from Recents while paused: the service stops.
        service.get().onTaskRemoved(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Releases this browser and destroys the service by hand; @After runs again later on the
        // objects the second connect() creates.
        tearDown()

        // A fresh service and browser: play() with no item set only works if the saved queue is
        // restored, here 4, 5, 6 at track 5, within 1.5 s of 30 s.
        connect()
        browser.play()
        PlaybackHost.runUntil { browser.isPlaying }
        assertEquals(listOf("4", "5", "6"), queue())
        assertEquals("5", browser.currentMediaItem?.mediaId)
        assertEquals(30_000.0, browser.currentPosition.toDouble(), 1_500.0)
    }
}
