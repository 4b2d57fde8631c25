/*
 * Checks that a stored token the server does not accept signs the app out. With the server reset,
 * a token it never issued is saved, MainActivity is launched, and the test waits for the screen
 * showing "Вход". The stored token must then be gone.
 */
package com.gg.musicplayer

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.data.network.NetworkModule
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aSessionTheServerNoLongerKnowsSignsOutToTheLoginScreen() {
        TestServer.resetClient()
        // resetClient has just dropped every server session, so the server does not know this
        // token.
        NetworkModule.tokenStore().saveToken("expired")
        val service = PlaybackHost.startService(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            PlaybackHost.runUntil { compose.onAllNodesWithText("Вход").fetchSemanticsNodes().isNotEmpty() }
            assertNull(NetworkModule.tokenStore().getToken())
        }
        // use has already closed the activity by this point, so the service is destroyed with
        // nothing bound to it.
        service.destroy()
    }
}
