/*
 * Tests Home and Search inside AppShell against the test server, with a PlaybackService started
 * for each test instance. open() sets guest mode, builds the PlayerViewModel, composes AppShell
 * and waits until loading ends; the helpers then find, tap and wait on text nodes and on the view
 * model's playing state. setUp resets the test client and the static YoutubeSearchGate state;
 * tearDown releases the view model only if open() created it, then destroys the service.
 */
package com.gg.musicplayer.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.ui.player.PlayerViewModel
import com.gg.musicplayer.ui.search.SearchViewModel
import com.gg.musicplayer.ui.search.YoutubeSearchGate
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

/** Home and Search as AppShell shows them, against the replacement server and a real PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val rule = PlaybackHost.composeRule()
    private val repo get() = MusicRepository(NetworkModule.api())
    private val service = PlaybackHost.startService(app)
    private lateinit var pvm: PlayerViewModel

    @Before
    fun setUp() {
        TestServer.resetClient()
        // YoutubeSearchGate keeps static state that the rate-limit test sets; zeroing it keeps an
        // earlier block from holding later searches.
        YoutubeSearchGate.blockedUntilMs = 0
        YoutubeSearchGate.disabled = false
    }

    @After
    fun tearDown() {
        // pvm exists only after open(); the typing test builds a SearchViewModel directly and
        // never calls it.
        if (::pvm.isInitialized) pvm.release()
        service.destroy()
    }

    private fun signIn() = runBlocking {
        AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login("user@gg.example", "user12345").getOrThrow()
    }

    private fun open(guest: Boolean = false) {
        NetworkModule.setGuestMode(guest)
        pvm = PlayerViewModel(app, repo, isGuest = guest)
        rule.setContent { AppShell(pvm) }
        PlaybackHost.runUntil { !pvm.state.value.loading }
    }

    /**
     * part switches to a substring match; true when at least one node matches.
     */
    private fun shown(text: String, part: Boolean = false) = rule.onAllNodesWithText(text, part).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, part: Boolean = false) = PlaybackHost.runUntil { shown(text, part) }
    /**
     * Taps the first match, since one title can appear in several places on screen.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performClick()
    private fun playing(id: Int) = PlaybackHost.runUntil { pvm.state.value.let { it.currentTrackId == id && it.isPlaying } }
    private fun search(query: String) = rule.onNode(hasSetTextAction()).performTextReplacement(query)

    @Test
    fun homeRailsLoadAndATapPlaysTheTrackWithItsRailAsTheQueue() {
        signIn()
        // These recorded plays feed the home rails; tapping Chrome Skyline must queue its rail,
        // asserted as 4, 5, 6.
        runBlocking { listOf(4, 4, 4, 5, 5, 6).forEach { repo.recordPlay(it) } }
        open()
        waitFor("Chrome Skyline")
        tap("Chrome Skyline")
        playing(5)
        assertEquals(listOf(4, 5, 6), pvm.state.value.trackList.map { it.id })
    }

    @Test
    fun guestQuickDialComesFromItsOwnPlayHistory() {
        // Track 9 exists only in the guest's local play history, so the rail and the play-all tap
        // can only come from there.
        GuestPrefs(app).recordPlay(Track(9, "Stone and Water", "The Quiet Foxes", "/stream/9.wav", 60.0, null, null, null))
        open(guest = true)
        waitFor("Stone and Water")
        tap("Пускане на всички")
        playing(9)
    }

    @Test
    fun searchNeedsThreeLettersTakesVoicePlaysATapAndKeepsRecentSearches() {
        signIn()
        open()
        tap("Търсене")
        rule.onNode(hasSetTextAction()).performTextInput("ro")
        val end = SystemClock.uptimeMillis() + 1000
        // A full second of uptime with only two letters typed; no result may appear.
        PlaybackHost.runUntil { SystemClock.uptimeMillis() > end }
        assertFalse(shown("Iron Lungs"))
        rule.onNodeWithContentDescription("Изчисти").performClick()

        rule.onNodeWithContentDescription("Гласово търсене").performClick()
        // The voice button starts a speech-recognition request for a result; answering it with
        // "Neon" makes that the query.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Neon"))
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, spoken)
        waitFor("Afterglow")
        tap("Afterglow")
        playing(6)
        search("Velvet")
        waitFor("Blue Smoke")
        tap("Blue Smoke")
        playing(16)

        rule.onNodeWithContentDescription("Изчисти").performClick()
        waitFor("Скорошни търсения")
        // Recent searches list the newest first, so Velvet sits above Neon, and the first remove
        // button removes Velvet.
        val top = { term: String -> rule.onNodeWithText(term).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Velvet") < top("Neon"))
        rule.onAllNodesWithContentDescription("Премахни от скорошните")[0].performClick()
        rule.waitForIdle()
        assertFalse(shown("Velvet"))
        assertTrue(shown("Neon"))
    }

    @Test
    fun typingOnWhileALibrarySearchAnswersShowsNoSearchError() {
        signIn()
        val vm = SearchViewModel(repo, app)
        vm.onQueryChange("Night")
        val main = shadowOf(Looper.getMainLooper())
        // Advancing 400 ms of main-looper time lets the delayed work for "Night" run and send the
        // request.
        main.idleFor(Duration.ofMillis(400))
        // The answer is posted to the main thread; the next letter comes before it runs.
        repeat(2000) { if (main.isIdle) Thread.sleep(5) }
        vm.onQueryChange("Night D")
        main.idle()
        // The answer for the old query arrives after the text changed, and no error may be shown
        // for it.
        assertNull(vm.error.value)
    }

    @Test
    fun youtubeFallbackFindsWhatTheLibraryLacksAndConvertingPlaysIt() {
        signIn()
        open()
        tap("Търсене")
        search("live session")
        waitFor("Търси в YouTube")
        tap("Търси в YouTube")
        // The library has no match for "live session", so the result comes from the YouTube
        // fallback; converting it plays "Night Drive (live session)".
        waitFor("Neon Harbor - Night Drive (live session)")
        tap("Конвертирай и пусни")
        PlaybackHost.runUntil { pvm.state.value.isPlaying }
        assertEquals("Night Drive (live session)", pvm.state.value.trackList.single { it.id == pvm.state.value.currentTrackId }.title)
    }

    @Test
    fun aRateLimitedYoutubeSearchHoldsFurtherSearchesForTheServersTime() {
        signIn()
        // Twenty searches beforehand make the server refuse the one the UI sends.
        runBlocking { repeat(20) { repo.ytSearch("live") } }
        open()
        tap("Търсене")
        search("live session")
        waitFor("Търси в YouTube")
        tap("Търси в YouTube")
        waitFor("Твърде много търсения в YouTube.")
        // blockedUntilMs comes from the server's wait time; 55 to 61 seconds ahead leaves room for
        // the test's own delay.
        assertTrue(YoutubeSearchGate.blockedUntilMs - System.currentTimeMillis() in 55_000..61_000)
        tap("Опитай пак")
        // A partial match, since this label also carries the remaining time.
        waitFor("Опитай пак след", part = true)
    }
}
