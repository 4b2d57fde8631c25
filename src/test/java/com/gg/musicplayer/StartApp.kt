package com.gg.musicplayer

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (surefire runs it only when named with -Dtest=StartApp):
 * starts the replacement server, launches MainActivity under Robolectric pointed at it (with the
 * bound PlaybackService a device would give) and saves the first screen to target/start-screen.png.
 * With -Dgg.account=email:password it starts signed in to that account.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestServer.resetClient()
        val account = System.getProperty("gg.account")?.takeIf { it.isNotBlank() }?.split(":", limit = 2)
        if (account != null) runBlocking {
            AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()).login(account[0], account.getOrElse(1) { "" }).getOrThrow()
        }
        val service = PlaybackHost.startService(ApplicationProvider.getApplicationContext())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Signed in, the first screen comes once the first load is done (with the shell's navigation).
        if (account != null) PlaybackHost.runUntil { compose.onAllNodesWithText("Начало").fetchSemanticsNodes().isNotEmpty() }
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: $file")
        scenario.close()
        service.destroy()
    }
}
