/*
 * Runs Updater end to end under Robolectric against a local update server. open() builds an
 * activity the way the app's startup does: it calls Updater.init, shows UpdateBanner, then waits
 * for the check's result in Updater.state. Each test first publishes a release on the server, then
 * checks the outcome: up to date, a download shown in the banner, a rejected download, or the
 * background install. The install is driven by handing InstallResultReceiver the status intents
 * the system would send. The lambda over playing tells Updater whether something is playing, and
 * two Robolectric shadows supply the parsed APK's info.
 */
package com.gg.musicplayer.update

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.android.internal.pm.parsing.pkg.ParsedPackage
import com.android.server.pm.pkg.AndroidPackage
import com.gg.musicplayer.R
import java.io.File
import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Listens on the port named in the gg.update property; tearDown stops it after each test.
     */
    private val server = UpdateServer(URI(System.getProperty("gg.update")).port)
    private lateinit var host: ActivityController<ComponentActivity>
    private var playing = false

    @Before
    fun setUp() {
        // Allows package installs and notifications, which the install test depends on.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = server.stop()

    /** As MainActivity.onCreate: Updater.init, the banner in the content; then the app is on screen. */
    private fun open(): UpdateState {
        host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        Updater.init(host.get(), "https://apks.updates.example/com.gg.musicplayer/check-update", R.drawable.ic_stat_music) { playing }
        host.get().setContent { UpdateBanner() }
        host.start().resume().visible()
        // Idle, Checking and Downloading are passing states; the first state outside them is the
        // result of the check.
        return await { it !is UpdateState.Idle && it !is UpdateState.Checking && it !is UpdateState.Downloading }
    }

    /**
     * first(done) also tests the current state before waiting; after 10 s the timeout fails the
     * test.
     */
    private fun await(done: (UpdateState) -> Boolean) = runBlocking { withTimeout(10_000) { Updater.state.first(done) } }

    @Test
    fun noNewerReleaseIsUpToDate() {
        server.publish(13, "5.5.0", ByteArray(10))
        assertEquals(UpdateState.UpToDate, open())
        assertTrue(Updater.lastCheck.value > 0)
        // Updater stores the notification icon it was given in its own prefs.
        assertEquals(R.drawable.ic_stat_music, Updater.prefs(app).getInt("icon", 0))
    }

    @Test
    fun newerReleaseIsDownloadedCheckedAndShownInTheBanner() {
        // Each byte is its index cut to a byte, so a reordered or truncated download would not
        // compare equal.
        val apk = ByteArray(200_000) { it.toByte() }
        server.publish(14, "5.6.0", apk)
        assertEquals(14L, (open() as UpdateState.Ready).info.versionCode)
        assertArrayEquals(apk, Updater.apkFile(app).readBytes())
        compose.onNodeWithText("Налична е версия 5.6.0").assertIsDisplayed()
        compose.onNodeWithText("Обнови сега").assertIsDisplayed()
    }

    @Test
    fun downloadThatDiffersFromTheReleaseFails() {
        server.publish(14, "5.6.0", ByteArray(1000) { 1 })
        // Same length but different bytes are served after publishing, so the download's SHA-256
        // can't match the release.
        server.apk!!.writeBytes(ByteArray(1000) { 2 })
        assertEquals(UpdateState.Failed("Изтегленият файл не съвпада с контролната сума (SHA-256)"), open())
        // One byte short now, and the failure reads as incomplete rather than as a checksum
        // mismatch, so length is judged first.
        server.apk!!.writeBytes(ByteArray(999) { 1 })
        runBlocking { Updater.check(app) }
        assertEquals(UpdateState.Failed("Изтегленият файл е непълен"), Updater.state.value)
        // A rejected download leaves no APK file behind.
        assertFalse(Updater.apkFile(app).exists())
    }

    @Test
    @Config(shadows = [ArchiveParser::class, ArchiveInfo::class])
    fun readyUpdateInstallsInTheBackgroundOnceNothingPlays() {
        // The installed package's mutable info, so the test can later raise its version as an
        // update would.
        val installed = signed(shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName))
        // The downloaded APK as the shadows report it: same package and signer as the installed
        // app, version 14.
        ArchiveInfo.archive = signed(PackageInfo().apply { packageName = app.packageName; longVersionCode = 14 })
        server.publish(14, "5.6.0", ByteArray(5000) { 7 })
        // While something plays, backgrounding the app must leave the update Ready rather than
        // install it.
        playing = true
        assertTrue(open() is UpdateState.Ready)
        host.pause().stop()
        assertTrue(Updater.state.value is UpdateState.Ready)
        playing = false
        // With playback stopped, the app's next trip to the background starts the install.
        host.restart().stop()
        // Robolectric's commit fires the session's status receiver at once (without a status): the
        // answers below are that intent with the status the system adds. The main looper is not
        // idled, so the status-less copy Robolectric queued is never delivered.
        val committed = runBlocking {
            withTimeout(10_000) {
                var sent: Intent? = null
                while (sent == null) {
                    delay(10)
                    sent = shadowOf(app).broadcastIntents.lastOrNull { it.component?.className == InstallResultReceiver::class.java.name }
                }
                sent
            }
        }
        assertTrue(Updater.state.value is UpdateState.Installing)
        fun answer(status: Int, message: String? = null): UpdateState {
            // Copies the committed intent, adds a status and optional message, hands it to the
            // receiver directly and returns the state that results.
            val intent = Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, status)
            InstallResultReceiver().onReceive(app, intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
            return Updater.state.value
        }
        // Out of sight, the system's confirmation waits behind a notification.
        assertTrue(answer(PackageInstaller.STATUS_PENDING_USER_ACTION) is UpdateState.Ready)
        val nm = app.getSystemService(NotificationManager::class.java)
        // single() also checks that only one notification is shown; tapping it must carry the
        // install action.
        val tap = shadowOf(nm).allNotifications.single().contentIntent
        assertEquals(UpdateNotifier.ACTION_INSTALL, shadowOf(tap).savedIntent.action)

        runBlocking { Updater.installNow(app) }
        // An aborted install leaves the update Ready, so installNow can try again.
        assertTrue(answer(PackageInstaller.STATUS_FAILURE_ABORTED) is UpdateState.Ready)
        runBlocking { Updater.installNow(app) }
        // A plain failure ends in Failed, with the system's message appended to the text.
        assertEquals(UpdateState.Failed("Неуспешно инсталиране: disk full"), answer(PackageInstaller.STATUS_FAILURE, "disk full"))

        // After the update the app tells which version it now runs.
        installed.longVersionCode = 14
        installed.versionName = "5.6.0"
        // Only one notification remains afterwards, and it names the version now installed.
        UpdateCompletedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("Обновено до версия 5.6.0.", shadowOf(shadowOf(nm).allNotifications.single()).contentText)
    }

    private fun signed(info: PackageInfo) = info.apply {
        // Both packages get the same signature, so the signature comparison in verification finds
        // them equal.
        signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
    }

    /**
     * On SDK 33+ UpdateInstaller.verify reads the APK through the PackageInfoFlags overload, which parses the
     * file itself (Robolectric's setPackageArchiveInfo serves only the int one) and can't read signatures here.
     * These two hand it [ArchiveInfo.archive] instead.
     */
    @Implements(className = "com.android.internal.pm.parsing.PackageParser2", isInAndroidSdk = false)
    class ArchiveParser {
        @Implementation
        fun parsePackage(file: File, flags: Int, useCaches: Boolean): ParsedPackage? = null
    }

    @Implements(className = "com.android.internal.pm.parsing.PackageInfoCommonUtils", isInAndroidSdk = false)
    class ArchiveInfo {
        companion object {
            var archive: PackageInfo? = null

            @JvmStatic
            @Implementation
            fun generate(pkg: AndroidPackage?, flags: Long, userId: Int): PackageInfo? = archive
        }
    }
}
