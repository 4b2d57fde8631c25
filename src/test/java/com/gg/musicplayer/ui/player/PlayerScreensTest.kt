/*
 * Runs whole user jobs through AppShell on a 320×800 dp screen. The jobs are transport and
 * settings with their restore on a new start, queue drag and sync, list management, per-track
 * actions and guest mode. open logs in with a password built from the part of the email before '@'
 * plus "12345". It then fills the Default list on the server and calls start, which builds the
 * view-model, composes the shell and opens the library tab. tap, scrollTap and desc act on the
 * first matching node, while inDialog matches inside a dialog only. All waits go through
 * PlaybackHost.runUntil.
 */
package com.gg.musicplayer.ui.player

import android.app.Application
import android.app.DownloadManager
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.model.ExtraState
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackPolicy
import com.gg.musicplayer.ui.AppShell
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The player, queue, library and track jobs as a user runs them in AppShell, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class PlayerScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val rule = PlaybackHost.composeRule()
    private val repo get() = MusicRepository(NetworkModule.api())
    private val service = PlaybackHost.startService(app)
    private lateinit var pvm: PlayerViewModel
    private val st get() = pvm.state.value
    private val ids get() = st.trackList.map { it.id }

    @Before
    fun setUp() {
        TestServer.resetClient()
    }

    @After
    fun tearDown() {
        if (::pvm.isInitialized) pvm.release()
        service.destroy()
    }

    /** [email] signed in with [tracks] in its Default list (and what [more] adds), the shell open on the library. */
    private fun open(vararg tracks: Int, email: String = "user@gg.example", more: suspend MusicRepository.() -> Unit = {}): Int {
        val default = runBlocking {
            AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login(email, email.substringBefore('@') + "12345").getOrThrow()
            val d = repo.playlists().single { it.locked == 1 }.id
            tracks.forEach { repo.addToActivePlaylist(d, it) }
            repo.more()
            d
        }
        start()
        return default
    }

    private fun start(guest: Boolean = false) {
        pvm = PlayerViewModel(app, repo, isGuest = guest)
        rule.setContent { AppShell(pvm) }
        // Waits for loading to end so the library tab exists before it is tapped.
        PlaybackHost.runUntil { !st.loading }
        tap("Библиотека")
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = PlaybackHost.runUntil { shown(text) }
    /**
     * Taking index 0 keeps the helper from failing when the same text shows more than once.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performClick()
    private fun scrollTap(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    private fun desc(d: String) = rule.onAllNodesWithContentDescription(d)[0].performClick()
    /**
     * Confines the match to a dialog, so a confirm button is not confused with an item of the same
     * label. "Изтрий" is tapped as a menu item and then confirmed this way.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun playing(id: Int) = PlaybackHost.runUntil { st.currentTrackId == id && st.isPlaying }
    /**
     * waitForIdle on each poll lets the effects of a click run far enough to post their toast.
     */
    private fun toast(text: String) = PlaybackHost.runUntil { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
    private fun serverIds(list: Int) = runBlocking { repo.playlistTrackIds(list) }
    private fun marked(title: String) =
        rule.onAllNodes(hasText(title) and hasContentDescription("В момента свири")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun transportAndSettingsPlayAndDiscoverAndTheStateComesBackOnTheNextStart() {
        val default = open(4, 5, 6) { createPlaylist("Пътуване") }
        tap("Default")
        waitFor("Chrome Skyline")
        tap("Chrome Skyline")
        playing(5)
        // The played track must appear in the server's quick pick.
        PlaybackHost.runUntil { runBlocking { repo.quickPick() }.any { it.id == 5 } }
        val at = st.positionMs
        // Both progress and a duration of 218–220 s for track 5 must show before pausing.
        PlaybackHost.runUntil { st.positionMs > at + 1000 && st.durationMs in 218_000..220_000 }
        desc("Пусни/пауза")
        PlaybackHost.runUntil { !st.isPlaying }
        // Seeking while paused: once resumed, the position has to pass 120.5 s, so the seek held.
        pvm.seekTo(120_000)
        desc("Пусни/пауза")
        playing(5)
        PlaybackHost.runUntil { st.positionMs > 120_500 }
        pvm.previous()
        playing(4)
        pvm.next()
        playing(5)

        desc("Режим / допълнителни настройки")
        tap("Разбъркано")
        tap("Продължи със следващия списък")
        // The end-behaviour row shows the current setting. Tapping it at "stop" and then at "loop"
        // leaves it on discover, matching the ExtraState saved below.
        tap("В края: спира")
        tap("В края: повтаря листа отначало")
        scrollTap("Предишна")
        tap("Готово")
        // Discover on: reaching the last track appends the one before it in the library.
        pvm.next()
        playing(6)
        PlaybackHost.runUntil { ids == listOf(4, 5, 6, 3) }
        assertEquals(listOf(4, 5, 6, 3), serverIds(default))

        val saved = ExtraState(shuffle = true, endBehavior = "discover", continueOtherList = true, discoverMode = "prev")
        // Waits until the server has stored both the extras and track 6 before the view-model is
        // released.
        PlaybackHost.runUntil { runBlocking { repo.loadState() }.let { it.extra == saved && it.currentTrackId == 6 } }
        pvm.release()
        // Overwrites the global policy so the last assertion proves the new view-model restored
        // discover from the server.
        PlaybackPolicy.endBehavior = "stop"
        pvm = PlayerViewModel(app, repo)
        PlaybackHost.runUntil { !st.loading && st.currentTrackId == 6 }
        assertEquals(listOf(4, 5, 6, 3), ids)
        assertEquals(saved, ExtraState(st.shuffle, st.endBehavior, st.continueOtherList, st.discoverMode))
        assertEquals("discover", PlaybackPolicy.endBehavior)
    }

    @Test
    fun queueReordersByDragRemovesSyncsWithTheOtherDeviceAndClears() {
        val default = open(4, 5, 6)
        tap("Default")
        waitFor("Afterglow")
        // The handle's description lives in the unmerged tree. Index 0 belongs to the first row,
        // track 4.
        val handle = rule.onAllNodesWithContentDescription("Премести", useUnmergedTree = true)[0]
        // While a row is dragged the list asks for every frame, so frames are stepped by hand.
        rule.mainClock.autoAdvance = false
        handle.performTouchInput { down(center) }
        // Twelve 20 px steps carry the first row 240 px down, turning [4,5,6] into [5,6,4].
        repeat(12) {
            handle.performTouchInput { moveBy(Offset(0f, 20f)) }
            rule.mainClock.advanceTimeByFrame()
        }
        handle.performTouchInput { up() }
        rule.mainClock.autoAdvance = true
        PlaybackHost.runUntil { serverIds(default) == listOf(5, 6, 4) }
        assertEquals(listOf(5, 6, 4), ids)
        desc("Опции за песента")
        // The first options menu is the first row's, track 5, so the server list becomes [6,4].
        tap("Премахни от този лист")
        PlaybackHost.runUntil { serverIds(default) == listOf(6, 4) }

        tap("Afterglow")
        playing(6)
        waitFor("Опашка (2)")
        // The other install adds 9 on the server. The queue here shows 3 only after the sync
        // action from the export/import menu.
        val tablet = TestServer.OtherDevice("tablet")
        runBlocking {
            AuthRepository(tablet.api, tablet.store).login("user@gg.example", "user12345").getOrThrow()
            MusicRepository(tablet.api).addToActivePlaylist(default, 9)
        }
        desc("Експорт / импорт на списък")
        tap("Още няма нашият списък")
        waitFor("Опашка (3)")
        toast("Опашката е синхронизирана с активното устройство.")
        assertEquals(listOf(6, 4, 9), ids)
        desc("Експорт / импорт на списък")
        tap("Изчисти плейлиста")
        waitFor("Опашка (0)")
        // Clearing empties both the queue count and the server's Default list.
        assertEquals(emptyList<Int>(), serverIds(default))
    }

    @Test
    fun libraryMarksTheActiveListPlaysFromAnotherAndCreatesRenamesClearsAndDeletes() {
        // Default holds 4; Пътуване holds 9 and 10.
        open(4) { val l = createPlaylist("Пътуване").lastId; listOf(9, 10).forEach { addToActivePlaylist(l, it) } }
        waitFor("Пътуване")
        assertTrue(marked("Default"))
        val travel = st.playlists.single { it.title == "Пътуване" }.id
        tap("Пътуване")
        waitFor("Paper Lanterns")
        tap("Paper Lanterns")
        playing(10)
        // Playing from another list makes it the active one in the server's saved state.
        assertEquals(travel, runBlocking { repo.loadState() }.activePlaylistId)
        desc("Затвори")
        PlaybackHost.runUntil { marked("Пътуване") }
        assertFalse(marked("Default"))

        desc("Нов плейлист")
        rule.onNode(hasSetTextAction()).performTextInput("Вечер")
        // Tapping the discovery switch before creating leaves the new list with is_discovery_allow
        // 0 on the server.
        tap("Автооткриване")
        tap("Създай")
        PlaybackHost.runUntil { marked("Вечер") }
        assertEquals(0, runBlocking { repo.playlists() }.single { it.title == "Вечер" }.is_discovery_allow)
        // Menus are picked by index. The later checks show index 1 reaching the new list and index
        // 0 reaching Пътуване.
        rule.onAllNodesWithContentDescription("Действия за плейлиста")[1].performClick()
        tap("Преименувай")
        rule.onNode(hasSetTextAction()).performTextReplacement("Нощ")
        tap("Запази")
        PlaybackHost.runUntil { marked("Нощ") }

        rule.onAllNodesWithContentDescription("Действия за плейлиста")[0].performClick()
        tap("Изчисти песните")
        inDialog("Изчисти")
        PlaybackHost.runUntil { serverIds(travel).isEmpty() }
        rule.onAllNodesWithContentDescription("Действия за плейлиста")[1].performClick()
        tap("Изтрий")
        inDialog("Изтрий")
        // After deleting the active list, Default is marked again and the server keeps only
        // Default and Пътуване.
        PlaybackHost.runUntil { marked("Default") && !shown("Нощ") }
        assertEquals(listOf("Default", "Пътуване"), runBlocking { repo.playlists() }.map { it.title })
    }

    @Test
    fun trackActionsAddToAnotherListDownloadEditAndDeleteFromTheSystem() {
        // Signed in as admin@, which open logs in with admin12345.
        val default = open(4, 5, email = "admin@gg.example") { createPlaylist("Пътуване") }
        tap("Default")
        waitFor("Chrome Skyline")
        tap("Chrome Skyline")
        playing(5)
        tap("Запази")
        inDialog("Пътуване")
        toast("Добавена в „Пътуване“.")
        assertEquals(listOf(5), serverIds(st.playlists.single { it.title == "Пътуване" }.id))

        scrollTap("Изтегли")
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)
        // The first request recorded by the shadow DownloadManager must point at the stream URL
        // built from the base URL and the track id.
        assertEquals("${NetworkModule.baseUrl}stream/5.wav", shadowOf(request).uri.toString())

        scrollTap("Редактирай")
        waitFor("Редакция на песента")
        rule.onNode(hasSetTextAction() and hasText("Chrome Skyline")).performTextReplacement("Chrome Skyline II")
        rule.onNode(hasSetTextAction() and hasText("Synthwave")).performTextReplacement("Retro")
        inDialog("Запази")
        waitFor("Chrome Skyline II")
        val edited = runBlocking { repo.trackForEdit(5) }
        // Reads the edit back from the server rather than from the screen.
        assertEquals("Chrome Skyline II" to "Retro", edited.title to edited.genre)

        scrollTap("Изтрий")
        inDialog("Изтрий")
        // The success notice is a toast; the queue stays on screen.
        toast("Песента е изтрита от системата.")
        waitFor("Опашка (1)")
        assertEquals(listOf(4), serverIds(default))
        // After deletion from the system, reading the track for edit fails, Default keeps only 4,
        // and no error is left in state.
        assertTrue(runCatching { runBlocking { repo.trackForEdit(5) } }.isFailure)
        assertEquals(null, st.error)
    }

    @Test
    fun guestHasNoPreviousTogglesDiscoverAndShuffleDiscoversAtTheEndAndKeepsItsHistory() {
        // The guest flag and session come before the view-model, and the guest list starts with
        // tracks 1 and 2.
        NetworkModule.setGuestMode(true)
        runBlocking { NetworkModule.ensureGuestSession(); listOf(1, 2).forEach { repo.guestAdd(it) } }
        start(guest = true)
        tap("Морски бриз")
        waitFor("Опашка (2)")
        // Guests get no download action.
        assertFalse(shown("Изтегли"))
        desc("Режим / допълнителни настройки")
        tap("Автооткриване")
        toast("Автооткриване: изключено")
        // The guest's discover switch is stored in GuestPrefs.
        assertFalse(GuestPrefs(app).discover)
        tap("Разбъркано")
        assertTrue(st.shuffle)
        tap("Разбъркано")
        tap("Автооткриване")
        // Shuffle off again and discovery back on leave the end behaviour at discover.
        assertEquals("discover", PlaybackPolicy.endBehavior)
        tap("Готово")

        tap("Опашка (2)")
        tap("Пясъчни следи")
        playing(2)
        // The quick dial lists the track just played.
        assertEquals(listOf(2), GuestPrefs(app).quickDial(5).map { it.id })
        // On the last track discovery adds the next one to the guest list.
        PlaybackHost.runUntil { ids == listOf(1, 2, 3) }
        assertEquals(listOf(1, 2, 3), runBlocking { repo.guestList() }.tracks.map { it.id })
        pvm.previous()
        val end = SystemClock.uptimeMillis() + 500
        // Waits 500 ms of uptime so a delayed track change would have time to show; the track must
        // still be 2.
        PlaybackHost.runUntil { SystemClock.uptimeMillis() > end }
        assertEquals(2, st.currentTrackId)
    }
}
