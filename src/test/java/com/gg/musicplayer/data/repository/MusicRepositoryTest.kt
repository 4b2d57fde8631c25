/*
 * Runs MusicRepository against the replacement server. Each test first resets it and registers a
 * fresh account on this install. The tests cover search, playlists and their cap, guest lists,
 * devices, saved player state, handoffs between installs, video conversion and sharing. Other
 * installs are built with TestServer.OtherDevice and logged in to the same account. Server
 * refusals are read as HTTP codes through httpCode, which returns null when the call succeeds.
 */
package com.gg.musicplayer.data.repository

import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.Mp3JobResponse
import com.gg.musicplayer.data.network.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    /**
     * This is a getter, so each use picks up the api NetworkModule returns at that moment.
     */
    private val repo get() = MusicRepository(NetworkModule.api())
    /**
     * JUnit builds a new instance for each test, so each test registers under its own address.
     */
    private val email = "music${System.nanoTime()}@test.example"

    /** A fresh account on this install, so no test sees another's lists. */
    @Before
    fun setUp() = runBlocking {
        // Resetting first clears the token and guest mode, so registration stores this account's
        // token on the main install.
        TestServer.resetClient()
        AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).register("Тест", email, "password1").getOrThrow()
    }

    /**
     * single throws unless exactly one list is locked.
     */
    private suspend fun defaultListId() = repo.playlists().single { it.locked == 1 }.id

    private suspend fun trackId(query: String) = repo.search(query).first().id

    /**
     * Only HttpException is caught; any other failure still fails the test.
     */
    private suspend fun httpCode(call: suspend () -> Unit): Int? =
        try { call(); null } catch (e: HttpException) { e.code() }

    /** Another install of the app, logged in to the same account. */
    private suspend fun otherDevice(name: String): TestServer.OtherDevice =
        TestServer.OtherDevice(name).also { AuthRepository(it.api, it.store).login(email, "password1").getOrThrow() }

    @Test
    fun bootstrapStartsOnTheLockedDefaultListAndSearchMatchesEveryWord() = runBlocking {
        val boot = repo.bootstrap()
        assertEquals("Тест", boot.user.name)
        // This cap of 20 is the one the add test runs into.
        assertEquals(20, boot.config.playlistMaxTracks)
        val default = boot.playlists.single()
        assertEquals(1, default.locked)
        assertEquals(default.id, boot.state.activePlaylistId)
        assertTrue(boot.state.trackList.isEmpty())

        // "neon" is not in the title, yet Night Drive still matches, so a word can match outside
        // the title. Every word must match somewhere.
        assertEquals(listOf("Night Drive"), repo.search("neon drive").map { it.title })
        // Track urls are relative paths under /stream/.
        assertTrue(repo.search("пролетен").single().url.startsWith("/stream/"))
        assertTrue(repo.search("nothing like this").isEmpty())
    }

    @Test
    fun playlistsAreCreatedRenamedClearedAndDeleted() = runBlocking {
        val created = repo.createPlaylist("Бягане", discoveryAllow = false)
        assertEquals(0, created.is_discovery_allow)
        // The surrounding spaces are trimmed from the name, and the discovery flag flips from 0 to
        // 1.
        val renamed = repo.renamePlaylist(created.lastId, " Тичане ", discoveryAllow = true)
        assertEquals("Тичане", renamed.name)
        assertEquals(1, renamed.is_discovery_allow)
        assertEquals(listOf("Default", "Тичане"), repo.playlists().map { it.title })

        repo.addToActivePlaylist(created.lastId, trackId("Afterglow"))
        repo.clearQueue(created.lastId)
        assertTrue(repo.playlistTrackIds(created.lastId).isEmpty())

        // This makes the new list active before deleting it.
        repo.switchPlaylist(created.lastId)
        assertTrue(repo.deletePlaylist(created.lastId, created.lastId).success)
        // Deleting the active list moves the active list back to Default.
        assertEquals(defaultListId(), repo.loadState().activePlaylistId)
        assertEquals(1, repo.playlists().size)
        // The locked Default list refuses both deletion and renaming with 403.
        assertEquals(403, httpCode { repo.deletePlaylist(defaultListId(), null) })
        assertEquals(403, httpCode { repo.renamePlaylist(defaultListId(), "Моят") })
    }

    @Test
    fun addingStopsAtThePlaylistCapAndTracksAreRemovedAndReordered() = runBlocking {
        val list = defaultListId()
        val catalogue = mutableListOf<Int>()
        // Later checks read catalogue[20], so these calls must gather at least 21 ids.
        repeat(3) { catalogue += repo.randomTrack(catalogue, limit = 10).map { it.id } }
        assertTrue(repo.addToActivePlaylist(list, catalogue[0]).success)
        assertTrue(repo.addToActivePlaylist(list, catalogue[0]).already)
        // One id plus 19 more fills the list to exactly 20.
        catalogue.drop(1).take(19).forEach { assertTrue(repo.addToActivePlaylist(list, it).success) }
        val full = repo.addToActivePlaylist(list, catalogue[20])
        assertTrue(full.playlistFull)
        assertEquals(20, full.max)
        // The refused 21st add leaves the list unchanged and in insertion order.
        assertEquals(catalogue.take(20), repo.playlistTrackIds(list))

        val order = catalogue.take(20).reversed()
        assertTrue(repo.reorderPlaylist(list, order).success)
        assertEquals(order, repo.playlistTrackIds(list))
        // Removes the first track of the reversed order; the rest keep their positions.
        repo.removeFromActivePlaylist(list, order[0])
        assertEquals(order.drop(1), repo.playlistTracks(list).map { it.id })
    }

    @Test
    fun guestListFollowsTheCookieFromEnsureGuestSession() = runBlocking {
        NetworkModule.logout()
        NetworkModule.setGuestMode(true)
        // Guest mode without a guest session is refused with 401.
        assertEquals(401, httpCode { repo.guestList() })

        NetworkModule.ensureGuestSession()
        val id = trackId("Kinetic")
        assertTrue(repo.guestAdd(id).success)
        // Adding the same track again reports already rather than adding a duplicate.
        assertTrue(repo.guestAdd(id).already)
        assertEquals(listOf(id), repo.guestList().tracks.map { it.id })
        assertTrue(repo.guestRemove(id).removed)
        assertTrue(repo.guestList().tracks.isEmpty())
    }

    @Test
    fun devicesAreRegisteredRenamedAndLoggedOutRemotely() = runBlocking {
        repo.registerDevice("Phone")
        val tablet = otherDevice("tablet")
        MusicRepository(tablet.api).registerDevice("Tablet")
        val tabletId = tablet.store.getOrCreateDeviceId()
        val here = NetworkModule.tokenStore().getOrCreateDeviceId()
        // Each install's device id is listed once, whatever name it registered.
        assertEquals(setOf(here, tabletId), repo.devices().map { it.deviceId }.toSet())

        // The rename returns the trimmed name.
        assertEquals("Кухня", repo.renameDevice(tabletId, " Кухня "))
        assertEquals("Кухня", repo.devices().single { it.deviceId == tabletId }.customName)

        assertTrue(repo.logoutDevice(tabletId))
        // Logging out the tablet remotely invalidates its token, so its next call gets 401.
        assertEquals(401, httpCode { MusicRepository(tablet.api).devices() })
        assertEquals(listOf(here), repo.devices().map { it.deviceId })
    }

    @Test
    fun savedPlayerStateComesBackAndKeepsItsExtrasWhenSavedWithoutThem() = runBlocking {
        val list = defaultListId()
        val ids = repo.search("velvet static").map { it.id }
        ids.forEach { repo.addToActivePlaylist(list, it) }
        repo.saveState(list, ids[1], 1, 0.8, shuffle = true, endBehavior = "discover", continueOtherList = false, discoverMode = "random")
        // The second save passes a null volume and no extra settings. The check below shows the
        // stored volume and extras survive it.
        repo.saveState(list, ids[2], 2, null)

        val state = repo.loadState()
        assertEquals(ids, state.trackList.map { it.id })
        assertEquals(ids[2], state.currentTrackId)
        assertEquals(2, state.currentIndex)
        assertEquals(0.8, state.volume!!, 0.0)
        assertEquals("random", state.extra?.discoverMode)
        assertEquals(true, state.extra?.shuffle)
    }

    @Test
    fun aHandoffReachesTheOtherDeviceAndIsClaimedOnce() = runBlocking {
        repo.registerDevice("Phone")
        val tv = otherDevice("tv")
        val tvRepo = MusicRepository(tv.api)
        tvRepo.registerDevice("TV")
        val list = defaultListId()
        val track = trackId("Slow Orbit")

        // A handoff to an unknown device id yields null.
        assertNull(repo.createHandoff("no-such-device", track, 1.0, list, 0, false, "stop", "similar", false))
        val id = repo.createHandoff(tv.store.getOrCreateDeviceId(), track, 12.5, list, 0, true, "discover", "next", true)!!
        // Only the target device sees the offer; the sender's own poll returns nothing.
        assertNull(repo.pollHandoff())
        val offer = tvRepo.pollHandoff()!!
        assertEquals(id, offer.id)
        assertEquals(track, offer.trackId)
        assertEquals(12.5, offer.position!!, 0.0)
        assertEquals("next", offer.discoverMode)

        assertTrue(tvRepo.claimHandoff(id))
        // The second claim fails, and the sender can no longer cancel a claimed handoff.
        assertFalse(tvRepo.claimHandoff(id))
        assertFalse(repo.cancelHandoff(id))
        assertNull(tvRepo.pollHandoff())
    }

    @Test
    fun aYoutubeVideoIsConvertedIntoATrackOfTheDefaultList() = runBlocking {
        val found = repo.ytSearch("night drive")
        assertEquals(200, found.code)
        val video = found.body!!.items!!.single()

        val started = repo.startMp3Conversion(video.url).body!!
        assertEquals("queued", started.status)
        val stages = mutableListOf<Mp3JobResponse>()
        // This polls until status is "done", stopping after at most five readings.
        while (stages.lastOrNull()?.status != "done" && stages.size < 5) stages += repo.mp3ConversionStatus(started.job_id!!).body!!
        // The job moves from "queued" through two "converting" readings to "done".
        assertEquals(listOf("converting", "converting", "done"), stages.map { it.status })
        val done = stages.last()
        assertEquals(defaultListId(), done.defaultListId)
        assertFalse(done.playlistFull)
        // The converted song is the only track in the Default list.
        assertEquals(listOf(done.songId), repo.playlistTrackIds(defaultListId()))
        // The new song is found by search, so it joined the catalogue.
        assertEquals(done.songId, repo.search("live session").single().id)
    }

    @Test
    fun sharingGivesLinksButNotForAnEmptyList() = runBlocking {
        assertTrue(repo.shareTrack(trackId("Deep Field")).url!!.contains("/s/"))
        val list = repo.createPlaylist("Споделен").lastId
        // Sharing an empty list is refused with 403; adding one track makes it shareable.
        assertEquals(403, httpCode { repo.sharePlaylist(list) })
        repo.addToActivePlaylist(list, trackId("Deep Field"))
        assertNotNull(repo.sharePlaylist(list).url)
    }
}
