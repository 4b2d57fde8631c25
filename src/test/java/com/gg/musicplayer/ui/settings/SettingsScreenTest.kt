/*
 * Drives the app's settings screen with Compose UI tests under Robolectric, against a test server.
 * Each test starts signed in as the seed user, with the playback service running and the settings
 * open. The tests cover four flows: renaming this device and a second one and signing the second
 * out, changing the password with a code, logging out, and checking for updates. Answers from the
 * server are awaited with waitFor. Results are then checked through fresh repository calls as well
 * as on screen, so they reflect the server's state.
 */
package com.gg.musicplayer.ui.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.MainActivity
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackService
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import retrofit2.HttpException
import stubs.UpdateServer
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer.server
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var service: ServiceController<PlaybackService>

    /** Signed in as the seed user, the app open on its settings. */
    @Before
    fun setUp() {
        TestServer.resetClient()
        // Logs in before MainActivity launches, so the app opens already signed in. getOrThrow
        // makes a failed login fail setUp at once instead of later in the UI.
        runBlocking { AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login("user@gg.example", "user12345").getOrThrow() }
        // Kept so that tearDown can destroy the service after the activity is closed.
        service = PlaybackHost.startService(ApplicationProvider.getApplicationContext())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The settings button may not exist until the first screen has loaded, so the click waits
        // for it.
        waitFor { compose.onAllNodesWithContentDescription("Настройки").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Настройки").performClick()
    }

    @After
    fun tearDown() {
        scenario.close()
        service.destroy()
    }

    // Server replies resume the view-models on the main looper, which waitUntil alone doesn't run here.
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); check() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view first, because a field below the visible part of a scrolling
     * dialog can't take clicks or input; onNodeWithText also fails unless exactly one node
     * matches.
     */
    private fun node(text: String) = compose.onNodeWithText(text).performScrollTo()

    /**
     * row indexes the "Още" buttons in on-screen order. The method then waits until the new name
     * is shown, which means the server has answered the rename.
     */
    private fun renameRow(row: Int, name: String) {
        compose.onAllNodesWithContentDescription("Още")[row].performClick()
        compose.onNodeWithText("Редактирай име").performClick()
        // hasSetTextAction finds the editable field without knowing its label; performTextInput
        // adds to whatever text the field already holds.
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("ОК").performClick()
        waitForText(name)
    }

    @Test
    fun devicesListsThisAndAnotherDeviceRenamesBothAndLogsTheOtherOut() {
        // A second client signs in as the same user and registers a device, so the server lists
        // two devices for this user.
        val tablet = TestServer.OtherDevice("tablet")
        runBlocking {
            AuthRepository(tablet.api, tablet.store).login("user@gg.example", "user12345").getOrThrow()
            MusicRepository(tablet.api).registerDevice("Таблет")
        }
        compose.onNodeWithText("Устройства").performClick()
        waitForText("Таблет")

        // Rows: this device pinned on top, then the server's list (this device, the tablet).
        renameRow(0, "Моят телефон")
        // Row 2 rather than 1, because row 1 is this device again in the server's part of the
        // list.
        renameRow(2, "Таблетът на кухнята")
        // Reads the names through the tablet's own session, so the check covers what the server
        // stored, not just the screen.
        val names = runBlocking { MusicRepository(tablet.api).devices() }.associate { it.deviceId to it.customName }
        assertEquals("Моят телефон", names[NetworkModule.tokenStore().getOrCreateDeviceId()])
        assertEquals("Таблетът на кухнята", names[tablet.store.getOrCreateDeviceId()])

        // The tablet's row again. The same label is clicked twice: first the menu entry, then the
        // control of the same name that the first click brings up.
        compose.onAllNodesWithContentDescription("Още")[2].performClick()
        compose.onNodeWithText("Отключи").performClick()
        compose.onNodeWithText("Отключи").performClick()
        // The tablet's row disappearing shows that the server has handled the logout.
        waitFor { compose.onAllNodesWithText("Таблетът на кухнята").fetchSemanticsNodes().isEmpty() }
        // The tablet's token must no longer work. If the call succeeded, err is null and the cast
        // itself fails the test.
        val err = runCatching { runBlocking { MusicRepository(tablet.api).devices() } }.exceptionOrNull()
        assertEquals(401, (err as HttpException).code())
    }

    @Test
    fun changePasswordSendsACodeRefusesAWrongOneAndTakesTheRightOne() {
        compose.onNodeWithText("Смяна на паролата").performClick()
        compose.onNodeWithText("Изпрати код").performClick()
        waitForText("Код")
        // The code is read from the server's log of reset links; !! fails the test if no link was
        // logged.
        val code = server.latestToken("reset")!!

        // A wrong code with matching passwords first, so the code is the only thing that can be
        // refused.
        node("Код").performTextInput("wrong-code")
        node("Нова парола").performTextInput("new-pass-42")
        node("Повтори паролата").performTextInput("new-pass-42")
        node("Смени паролата").performClick()
        waitForText("Линкът е невалиден или изтекъл. Поискай нов.")

        // performTextReplacement swaps the wrong code for the real one, while both password fields
        // keep their text.
        node("Код").performTextReplacement(code)
        node("Смени паролата").performClick()
        waitForText("Паролата е сменена.")
        val auth = AuthRepository(NetworkModule.api(), NetworkModule.tokenStore())
        // Both logins reach the server: the old password must now fail and the new one succeed.
        assertTrue(runBlocking { auth.login("user@gg.example", "user12345") }.isFailure)
        assertTrue(runBlocking { auth.login("user@gg.example", "new-pass-42") }.isSuccess)
    }

    @Test
    fun logoutReturnsToTheSignInFlow() {
        compose.onNodeWithText("Изход от акаунта").performClick()
        // The settings button vanishing shows the main screen has gone; isLoggedIn then confirms
        // the sign-out went beyond the UI.
        waitFor { compose.onAllNodesWithContentDescription("Настройки").fetchSemanticsNodes().isEmpty() }
        waitForText("Влез")
        assertFalse(NetworkModule.isLoggedIn())
    }

    @Test
    fun updatesDialogChecksTheUpdateServer() {
        compose.onNodeWithText("Обновления").performClick()
        waitForText("Провери сега")
        // The update server listens on the port named in the gg.update system property; finally
        // stops it even when the wait times out.
        val updates = UpdateServer(URI(System.getProperty("gg.update")).port)
        try {
            // The version code is set high enough to count as newer than the installed app.
            updates.publish(1_000_000, "99.0", ByteArray(100) { 1 })
            compose.onNodeWithText("Провери сега").performClick()
            // substring = true because the message carries more text after the version.
            waitFor { compose.onAllNodesWithText("Версия 99.0 е изтеглена", substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            updates.stop()
        }
    }
}
