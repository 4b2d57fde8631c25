/*
 * Composes TrackArtistsDialog for track 7 over a MusicRepository whose ApiService is a dynamic
 * proxy with two artists in memory. open() waits until both artists are listed; one test shows a
 * failed create returning to the dialog with its error and saving still working, the other shows
 * how the IME done action treats a single remaining result.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.data.network.ApiService
import com.gg.musicplayer.data.network.ArtistDto
import com.gg.musicplayer.data.network.ArtistsResponse
import com.gg.musicplayer.data.network.LinkedArtistsResponse
import com.gg.musicplayer.data.network.TrackArtistsBody
import com.gg.musicplayer.data.repository.MusicRepository
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The track-artists dialog. The replacement server doesn't serve the artist endpoints, so its
 * ApiService here keeps two artists in memory, saves the ids it is sent and refuses to create one.
 */
@RunWith(RobolectricTestRunner::class)
class TrackArtistsDialogTest {
    @get:Rule val rule = PlaybackHost.composeRule()
    private val artists = listOf(ArtistDto(1, "Neon Harbor"), ArtistDto(2, "Velvet Static"))
    private val saved = mutableListOf<List<Int>>()
    /**
     * Dispatches on the method name alone: searchArtists filters by args[0] ignoring case,
     * setTrackArtists records args[1]'s ids, and any other call throws, so creating an artist
     * fails with that message.
     */
    private val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
        when (method.name) {
            "trackArtists" -> LinkedArtistsResponse(true, emptyList())
            "searchArtists" -> ArtistsResponse(true, artists.filter { it.name.contains(args[0] as String, ignoreCase = true) })
            "setTrackArtists" -> LinkedArtistsResponse(true).also { saved += (args[1] as TrackArtistsBody).artistIds }
            else -> throw IllegalStateException("Сървърът отказа.")
        }
    } as ApiService

    private fun open() {
        rule.setContent { TrackArtistsDialog(MusicRepository(api), 7, "Night Drive", onSaved = {}, onDismiss = {}) }
        // Both artists showing means the initial search has answered.
        rule.waitUntil { rule.onAllNodesWithText("Velvet Static").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFailedNewArtistReturnsToTheDialogWithItsErrorAndSaveStillWorks() {
        open()
        rule.onNodeWithText("Нов изпълнител").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Ghost Choir")
        rule.onNodeWithText("Създай").performClick()
        rule.onNodeWithText("Сървърът отказа.").assertExists()
        rule.onNodeWithText("Neon Harbor").performClick()
        rule.onNodeWithText("Запази").assertIsEnabled().performClick()
        rule.waitForIdle()
        // Exactly one save, holding only artist 1.
        assertEquals(listOf(listOf(1)), saved)
    }

    @Test
    fun doneTakesALoneResultOnlyWhenItAnswersTheTextAsTyped() {
        open()
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("velvet")
        // "velvet" leaves Velvet Static as the lone result.
        rule.waitUntil { rule.onAllNodesWithText("Neon Harbor").fetchSemanticsNodes().isEmpty() }
        // With the clock held, "Ghost" and Done happen before the search for "Ghost" answers, so
        // the lone result on screen, Velvet Static, no longer matches the text and Done opens
        // create instead.
        rule.mainClock.autoAdvance = false
        field.performTextReplacement("Ghost")
        field.performImeAction()
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("Създай").assertExists()
        rule.onNodeWithText("Отказ").performClick()
        // Cancelling the create form selects nothing.
        rule.onNodeWithText("Няма избрани изпълнители.").assertExists()
    }
}
