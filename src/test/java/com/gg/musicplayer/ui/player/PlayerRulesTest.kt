/*
 * Checks the playback rules below the UI by driving PlayerViewModel directly and watching the
 * actual player through probe. The rules covered are discover choice, the list cap, end behaviour,
 * moves and queue sync. load signs the user in, fills the locked Default list on the server,
 * builds the view-model and waits until probe is connected and the player holds exactly the added
 * tracks. Assertions compare three views of the queue: ids from view-model state, playerIds from
 * the player's media items, and serverIds from the server. The service is started as each instance
 * is built, and tearDown releases the view-model, then probe, then the service.
 */
package com.gg.musicplayer.ui.player

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlayerController
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the player jobs: discover choice, the playlist cap, the end behaviour, reorder and queue sync. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds a MusicRepository on whatever NetworkModule.api() returns at
     * that moment, including after resetClient.
     */
    private val repo get() = MusicRepository(NetworkModule.api())
    private val service = PlaybackHost.startService(app)
    // A second controller of the service's session, to see what its player holds.
    private val probe = PlayerController(app)
    private lateinit var pvm: PlayerViewModel
    private val st get() = pvm.state.value
    private val ids get() = st.trackList.map { it.id }
    /**
     * Parses each media item's mediaId as an Int. rawPlayer()!! throws if probe has no player yet.
     */
    private val playerIds get() = (0 until probe.mediaItemCount()).map { probe.rawPlayer()!!.getMediaItemAt(it).mediaId.toInt() }

    @Before
    fun setUp() {
        TestServer.resetClient()
    }

    @After
    fun tearDown() {
        // A test that fails before load never assigns pvm, so release is guarded.
        if (::pvm.isInitialized) pvm.release()
        probe.release()
        service.destroy()
    }

    /** user@ signed in with [tracks] in Default (and what [more] adds), the view-model loaded. */
    private fun load(vararg tracks: Int, more: suspend MusicRepository.() -> Unit = {}): Int {
        val default = runBlocking {
            AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login("user@gg.example", "user12345").getOrThrow()
            // single throws unless exactly one list has locked == 1.
            val d = repo.playlists().single { it.locked == 1 }.id
            tracks.forEach { repo.addToActivePlaylist(d, it) }
            repo.more()
            d
        }
        pvm = PlayerViewModel(app, repo)
        var ready = false
        probe.connect { ready = true }
        // Requiring mediaItemCount to equal tracks.size means the player holds the whole list
        // before a test acts.
        PlaybackHost.runUntil { ready && !st.loading && probe.mediaItemCount() == tracks.size }
        return default
    }

    /**
     * If the track is already current and playing, the condition is true. Otherwise false.also
     * calls playTrack again and reports not yet, so the request repeats on every poll until the
     * player catches up.
     */
    private fun play(id: Int) = PlaybackHost.runUntil { probe.currentTrackId() == id && probe.isPlaying || false.also { pvm.playTrack(id) } }
    /**
     * From the starting setting the cycle runs loop, discover, stop, as the end-behaviour test
     * shows, so two toggles select discover.
     */
    private fun toDiscover() = repeat(2) { pvm.toggleEndBehavior() }
    private fun grown(size: Int) = PlaybackHost.runUntil { ids.size == size && probe.mediaItemCount() == size }
    private fun serverIds(list: Int) = runBlocking { repo.playlistTrackIds(list) }

    @Test
    fun discoverPicksByModeAndCyclesFromTheStoredStep() {
        val prefs = app.getSharedPreferences("player_settings", Context.MODE_PRIVATE)
        // Seeds the stored cycle step with 6 before the view-model is built and reads it.
        prefs.edit().putInt("discover_cycle_step", 6).commit()
        val default = load(24)
        pvm.setDiscoverMode("cycle")
        // On the last item, choosing discover looks one track ahead: similar, similar, then next.
        toDiscover()
        // grown waits for the size in both the view-model state and the player.
        grown(2)
        play(17)
        grown(3)
        play(16)
        grown(4)
        assertEquals(listOf(24, 17, 16, 18), ids)
        // After these three picks the stored step reads 1, so cycle mode started from the seeded 6
        // and saved its progress.
        assertEquals(1, prefs.getInt("discover_cycle_step", -1))
        pvm.setDiscoverMode("prev")
        play(18)
        grown(5)
        pvm.setDiscoverMode("random")
        play(15)
        grown(6)
        assertEquals(listOf(24, 17, 16, 18, 15), ids.take(5))
        // Random mode only has to pick a track not already in the list.
        assertFalse(ids.last() in ids.take(5))
        // The server's copy of Default must match the order in state after all six picks.
        assertEquals(ids, serverIds(default))
    }

    @Test
    fun discoverStopsAtThePlaylistCapWithOneNotice() {
        // Tracks 1..19 plus one discovered track reach the cap of 20.
        val default = load(*(1..19).toList().toIntArray())
        pvm.setDiscoverMode("next")
        play(19)
        toDiscover()
        grown(20)
        pvm.next()
        play(20)
        pvm.next()
        // With 20 tracks, next at the end can add nothing. Playback stops and actionError names
        // the cap.
        PlaybackHost.runUntil { st.actionError != null && !probe.isPlaying }
        assertEquals("Листът достигна максималния брой песни (20) — плейбекът спира.", st.actionError)
        assertEquals((1..20).toList(), serverIds(default))
        pvm.clearActionError()
        play(20)
        pvm.next()
        PlaybackHost.runUntil { !probe.isPlaying }
        // After clearing, reaching the end again stops playback without raising the notice a
        // second time.
        assertNull(st.actionError)
    }

    @Test
    fun endBehaviourCyclesAndStopsLoopsOrContinuesIntoTheNextList() {
        // The second list disallows discovery, which the final assertion depends on.
        load(4, 5) { createPlaylist("Пътуване", discoveryAllow = false).lastId.let { addToActivePlaylist(it, 9) } }
        assertEquals(listOf("loop", "discover", "stop"), List(3) { pvm.toggleEndBehavior(); st.endBehavior })
        play(5)
        pvm.next()
        PlaybackHost.runUntil { !probe.isPlaying }
        // With stop, next on the last track pauses and stays on 5.
        assertEquals(5, probe.currentTrackId())
        // One toggle from stop gives loop, so next from the last track wraps to the first, 4.
        pvm.toggleEndBehavior()
        play(5)
        pvm.next()
        PlaybackHost.runUntil { probe.currentTrackId() == 4 && probe.isPlaying }
        // Two more toggles give discover and then stop. continueOtherList then makes the end of
        // Default move on to the next list.
        repeat(2) { pvm.toggleEndBehavior() }
        pvm.setContinueOtherList(true)
        play(5)
        pvm.next()
        PlaybackHost.runUntil { st.activePlaylistTitle == "Пътуване" && probe.currentTrackId() == 9 && probe.isPlaying }
        assertEquals(listOf(9), ids)
        // This list doesn't allow discovery, so the cycle skips it.
        assertEquals(listOf("loop", "stop"), List(2) { pvm.toggleEndBehavior(); st.endBehavior })
    }

    @Test
    fun aMoveLandsAtTheClampedPositionInThePlayerAndOnTheServerAndKeepsTheCurrentTrack() {
        val default = load(4, 5, 6)
        play(4)
        // Positions clamp to the list's bounds. 99 moves 4 to the end, giving [5,6,4]. -3 moves 6
        // to the front, giving [6,5,4].
        pvm.moveTrack(4, 99)
        pvm.moveTrack(6, -3)
        assertEquals(listOf(6, 5, 4), ids)
        // State changes at once; the player and the server follow asynchronously.
        PlaybackHost.runUntil { playerIds == listOf(6, 5, 4) && serverIds(default) == listOf(6, 5, 4) }
        assertEquals(4, probe.currentTrackId())
        assertTrue(probe.isPlaying)
    }

    @Test
    fun syncAppendsServerAdditionsAndOtherwiseReplacesTheQueueKeepingTheCurrentTrack() {
        val default = load(4, 5, 6)
        val tablet = TestServer.OtherDevice("tablet")
        val other = MusicRepository(tablet.api)
        runBlocking { AuthRepository(tablet.api, tablet.store).login("user@gg.example", "user12345").getOrThrow() }
        play(5)
        // More than 3 s in, so a kept position can't be mistaken for a restart at 0.
        PlaybackHost.runUntil { probe.currentPositionMs() > 3000 }
        // Paused, so the position holds still while the queue changes.
        pvm.togglePlayPause()
        PlaybackHost.runUntil { !probe.isPlaying }
        val at = probe.currentPositionMs()
        // kept means the same track, within 250 ms of where it paused.
        val kept = { probe.currentTrackId() == 5 && abs(probe.currentPositionMs() - at) < 250 }
        runBlocking { other.addToActivePlaylist(default, 9) }
        // The server only gained 9 at the end, so the queue is appended to [4,5,6,9] without
        // touching the current track.
        pvm.syncQueueWithActiveDevice()
        PlaybackHost.runUntil { playerIds == listOf(4, 5, 6, 9) }
        assertEquals(listOf(4, 5, 6, 9), ids)
        assertTrue(kept())

        // A removal plus a reorder is not a pure append, so the whole queue is replaced with
        // [9,6,5], still on 5 at the same spot.
        runBlocking { other.removeFromActivePlaylist(default, 4); other.reorderPlaylist(default, listOf(9, 6, 5)) }
        pvm.syncQueueWithActiveDevice()
        PlaybackHost.runUntil { playerIds == listOf(9, 6, 5) }
        assertTrue(kept())
        // The current track gone: the same place, clamped to the shorter list.
        runBlocking { other.removeFromActivePlaylist(default, 5) }
        // 5 was at index 2 of [9,6,5]. [9,6] only has indices 0 and 1, so the index clamps to 1,
        // which is 6, played from 0 ms.
        pvm.syncQueueWithActiveDevice()
        PlaybackHost.runUntil { playerIds == listOf(9, 6) && probe.currentTrackId() == 6 }
        assertEquals(0L, probe.currentPositionMs())
        assertEquals(listOf(9, 6), ids)
        // A sync with nothing changed reports through actionError that the queue is already in
        // sync.
        pvm.syncQueueWithActiveDevice()
        PlaybackHost.runUntil { st.actionError == "Опашката вече е синхронизирана." }
    }
}
