/*
 * Starts the whole app under Robolectric against the replacement server. Each test resets the
 * server and the client state, binds PlaybackService, and may seed an account or a guest list over
 * the network. It then launches MainActivity and checks both the Compose screen and the player. A
 * second PlayerController, the probe, reads what the service's player holds. Every wait polls
 * through PlaybackHost.runUntil, which pumps the main looper, so callbacks and UI updates can land
 * between checks.
 */
package com.gg.musicplayer

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackService
import com.gg.musicplayer.playback.PlayerController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The app started through MainActivity against the replacement server, with PlaybackService bound. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each use builds a new MusicRepository from whatever NetworkModule.api()
     * returns at that moment.
     */
    private val repo get() = MusicRepository(NetworkModule.api())
    private lateinit var service: ServiceController<PlaybackService>
    /**
     * This is nullable so tearDown can skip closing it in a test that never called start().
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    // A second controller of the service's session, to see what its player holds.
    private val probe = PlayerController(app)

    @Before
    fun setUp() {
        // The service is registered for binding here, before MainActivity or the probe tries to
        // connect to it.
        TestServer.resetClient()
        service = PlaybackHost.startService(app)
    }

    @After
    fun tearDown() {
        // Closes the activity first, then the probe's connection, and only then destroys the
        // service both of them are bound to.
        scenario?.close()
        probe.release()
        service.destroy()
    }

    /**
     * Counts every match, so unlike onNodeWithText it neither throws on zero matches nor on
     * several.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Launches MainActivity and connects the probe to the service. */
    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        var ready = false
        // The connect callback runs through the main looper, so the flag only flips while runUntil
        // is pumping it.
        probe.connect { ready = true }
        PlaybackHost.runUntil { ready }
    }

    private fun assertPlaying(id: Int) {
        PlaybackHost.runUntil { probe.isPlaying && probe.currentTrackId() == id }
        val at = probe.currentPositionMs()
        // The position must move more than one second past the reading taken once playing starts.
        // This shows the audio really advances; RealTimeAudioTrack ties the playback head to the
        // clock.
        PlaybackHost.runUntil { probe.currentPositionMs() > at + 1000 }
        // Checks that the service's own static flag agrees with what the probe saw.
        assertEquals(true, PlaybackService.isPlaying)
    }

    /** user@ signed in, with two songs in the Default list and a second, empty list. */
    private fun signedInStart(): List<Int> {
        val ids = runBlocking {
            AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login("user@gg.example", "user12345").getOrThrow()
            repo.createPlaylist("Пътуване")
            // single throws unless exactly one list is locked; that locked list is the Default
            // list.
            val default = repo.playlists().single { it.locked == 1 }.id
            // Adds the first search hit for each title to Default, in order, so ids[0] is Night
            // Drive and ids[1] is Afterglow.
            listOf("Night Drive", "Afterglow").map { repo.search(it).first().id.also { id -> repo.addToActivePlaylist(default, id) } }
        }
        start()
        PlaybackHost.runUntil { shown("Библиотека") }
        compose.onNodeWithText("Библиотека").performClick()
        PlaybackHost.runUntil { shown("Default") && shown("Пътуване") }
        return ids
    }

    @Test
    fun signedInStartShowsThePlaylistsAndLoadsTheActiveList() {
        val ids = signedInStart()
        PlaybackHost.runUntil { probe.mediaItemCount() == 2 }
        // The player's items must match the list in the order they were added. rawPlayer()!!
        // throws if the probe has no player yet.
        assertEquals(ids, (0 until 2).map { probe.rawPlayer()!!.getMediaItemAt(it).mediaId.toInt() })
        // Loading the active list fills the queue but does not start playback.
        assertEquals(false, probe.isPlaying)
    }

    @Test
    fun aTrackPickedInTheQueuePlaysAndTheMiniPlayerShowsIt() {
        val ids = signedInStart()
        compose.onNodeWithText("Default").performClick()
        PlaybackHost.runUntil { shown("Afterglow") }
        // Afterglow is ids[1], so the next check expects that id to be playing.
        compose.onNodeWithText("Afterglow").performClick()
        assertPlaying(ids[1])
        // Picking a track opens now playing; closing it shows the library with the mini player.
        compose.onNodeWithContentDescription("\u0417\u0430\u0442\u0432\u043e\u0440\u0438").performClick()
        PlaybackHost.runUntil { shown("Default") && shown("Afterglow") }
    }

    @Test
    fun guestStartLoadsTheGuestListAndPlaysATrack() {
        // Guest mode is switched on before ensureGuestSession, so the search and guestAdd below go
        // through the guest session.
        NetworkModule.setGuestMode(true)
        val id = runBlocking {
            NetworkModule.ensureGuestSession()
            repo.search("Морски бриз").first().id.also { repo.guestAdd(it) }
        }
        start()
        PlaybackHost.runUntil { shown("Библиотека") }
        compose.onNodeWithText("Библиотека").performClick()
        // Waiting for the probe's current track shows the guest list was loaded into the player,
        // not only drawn on screen.
        PlaybackHost.runUntil { shown("Морски бриз") && probe.currentTrackId() == id }
        compose.onNodeWithText("Морски бриз").performClick()
        // Presses the control with this escaped content description, then waits for playback to
        // advance.
        compose.onNodeWithContentDescription("\u041f\u0443\u0441\u043d\u0438/\u043f\u0430\u0443\u0437\u0430").performClick()
        assertPlaying(id)
    }
}
