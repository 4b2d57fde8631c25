/*
 * Exercises the dialogs AppShell hosts: sending playback to another device, accepting an incoming
 * handoff, sharing, and MP3 conversion. It uses two signed-in installs of one user: this one
 * through NetworkModule, and other, with its own API and token store. setUp logs both in and names
 * the second device so the picker can find it by label. It then starts the playback service,
 * builds a PlayerViewModel and waits for a loaded state with an active playlist. tearDown releases
 * the view-model before destroying the service.
 */
package com.gg.musicplayer.ui.player

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.DeviceNameBody
import com.gg.musicplayer.data.network.HandoffRequest
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackService
import com.gg.musicplayer.ui.AppShell
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** The dialogs AppShell hosts, with this install and another one ([other]) of the same user. */
@RunWith(RobolectricTestRunner::class)
class PlayerGlobalDialogsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val rule = PlaybackHost.composeRule()
    private val repo = MusicRepository(NetworkModule.api())
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var pvm: PlayerViewModel
    private lateinit var other: TestServer.OtherDevice
    private val st get() = pvm.state.value

    @Before
    fun setUp() = runBlocking {
        TestServer.resetClient()
        AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login("user@gg.example", "user12345").getOrThrow()
        other = TestServer.OtherDevice("tablet")
        AuthRepository(other.api, other.store).login("user@gg.example", "user12345").getOrThrow()
        // The rename uses the other install's own device id, so the device picker lists it under
        // the label sendToTablet clicks.
        other.api.renameDevice(other.store.getOrCreateDeviceId(), DeviceNameBody("Таблет"))
        service = PlaybackHost.startService(app)
        pvm = PlayerViewModel(app, repo)
        rule.setContent { AppShell(pvm) }
        // The later checks on activePlaylistId depend on it being set before any test body runs.
        until { !st.loading && st.activePlaylistId != null }
    }

    @After
    fun tearDown() {
        pvm.release()
        service.destroy()
    }

    /** The player's threads, the main looper and Compose's clock run until [done] holds. */
    private fun until(timeoutMs: Long = 20_000, done: () -> Boolean) =
        PlaybackHost.runUntil(timeoutMs) { rule.mainClock.advanceTimeByFrame(); done() }

    /**
     * Takes the first search hit's id; first() throws if the search finds nothing.
     */
    private fun track(query: String) = runBlocking { repo.search(query).first().id }

    /**
     * Returns only once a handoff id is recorded and playback here has paused, so callers can
     * inspect the other side straight away.
     */
    private fun sendToTablet() {
        pvm.openDevicePicker()
        until { !st.loadingDevices }
        rule.onNodeWithText("Таблет").performClick()
        until { st.handoffSentId != null && !st.isPlaying }
    }

    @Test
    fun sendingPausesHereAndTheOtherDeviceSeesItUntilUndone() {
        val id = track("Night Drive")
        pvm.addTrackAndPlay(id)
        until { st.isPlaying }
        sendToTablet()
        // The other install's poll must find the pending handoff carrying this track and the
        // active list.
        val sent = runBlocking { other.api.pollHandoff().handoff!! }
        assertEquals(id, sent.trackId)
        assertEquals(st.activePlaylistId, sent.playlistId)

        // Undo before any claim: playback resumes here and the handoff is withdrawn, so the other
        // side's poll comes back empty.
        rule.onNodeWithText("Отмени").performClick()
        until { st.handoffSentId == null && st.isPlaying }
        assertNull(runBlocking { other.api.pollHandoff().handoff })

        // Once the other device has claimed it, undo only says so.
        sendToTablet()
        // The other install claims the handoff by the id its own poll returns, before undo is
        // pressed.
        runBlocking { other.api.claimHandoff(other.api.pollHandoff().handoff!!.id) }
        rule.onNodeWithText("Отмени").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Другото устройство вече пое слушането." }
        // After a late undo, only a toast is shown and playback here stays paused.
        assertFalse(st.isPlaying)
    }

    @Test
    fun acceptingAHandoffSwitchesToItsListTrackAndPosition() {
        // Builds a new list holding Afterglow and then Night Drive. The pair holds the list id and
        // Night Drive's id, which sits at index 1.
        val (listId, trackId) = runBlocking {
            val list = repo.createPlaylist("Бягане").lastId
            repo.addToActivePlaylist(list, track("Afterglow"))
            list to track("Night Drive").also { repo.addToActivePlaylist(list, it) }
        }
        runBlocking {
            other.api.createHandoff(
                HandoffRequest(NetworkModule.tokenStore().getOrCreateDeviceId(), trackId, 30.0, listId, 1, null, false, "stop")
            )
        }
        // Moves the main looper's clock 16 seconds forward so work delayed on it runs before the
        // wait for the incoming offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        until { st.incomingHandoff != null }
        rule.onNodeWithText("Продължи").performClick()
        until { st.isPlaying }
        assertEquals(listId, st.activePlaylistId)
        assertEquals(trackId, st.currentTrackId)
        assertTrue(st.positionMs >= 30_000)
    }

    @Test
    fun sharingOpensTheChooserWithTheServersLinkAndAnEmptyListIsRefused() {
        val id = track("Night Drive")
        pvm.shareTrack(id)
        // Done when the pending share URL has been consumed and an activity start has been
        // recorded.
        until { st.pendingShareUrl == null && shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT. Its text must equal the URL the
        // server returns for the same track.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(runBlocking { repo.shareTrack(id).url }, send.getStringExtra(Intent.EXTRA_TEXT))

        val list = st.activePlaylistId!!
        // The active list is refused with a toast, not an actionError, and no activity is started.
        pvm.sharePlaylist(list)
        until { ShadowToast.getTextOfLatestToast() == "Този списък не може да се споделя." }
        assertNull(st.actionError)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun mp3ConversionOfALinkReachesDoneAndJoinsTheActiveList() {
        pvm.openMp3Dialog()
        rule.onNodeWithText("YouTube линк").performTextInput("https://www.youtube.com/watch?v=gGv1dQm0a02")
        rule.onNodeWithText("Конвертирай").performClick()
        // Allows 30 s, beyond the default 20 s, because conversion must run to the toast naming
        // the new title and the Default list.
        until(30_000) { ShadowToast.getTextOfLatestToast() == "„Night Drive (live session)“ е добавена в „Default“." }
        until { st.trackList.any { it.title == "Night Drive (live session)" } }
        assertFalse(st.mp3Converting)
    }
}
