/*
 * Tests the home-screen widget, call and Bluetooth interruptions, and stream retries against a
 * running PlaybackService, each driven through what the system itself uses: broadcasts, Glance
 * action callbacks, AudioManager state and real sockets. setUp switches to guest mode, starts the
 * service and connects a MediaController; tests act through that controller or from outside it,
 * and tearDown releases it before destroying the service. playTwoTracks builds a two-item guest
 * queue, while the retry test points the controller at local socket hosts it owns and closes.
 */
package com.gg.musicplayer.playback

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.widget.NextActionCallback
import com.gg.musicplayer.widget.NowPlayingWidgetReceiver
import com.gg.musicplayer.widget.PlayPauseActionCallback
import com.gg.musicplayer.widget.PreviousActionCallback
import com.google.common.util.concurrent.ListenableFuture
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** The widget and the helpers PlaybackService starts, driven as the launcher and the system drive them. */
@RunWith(RobolectricTestRunner::class)
class PlaybackHelpersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var player: MediaController

    @Before
    fun setUp() {
        TestServer.resetClient()
        PlaybackPolicy.guest = false
        PlaybackPolicy.endBehavior = "stop"
        // Guest mode is set before the service starts and before playTwoTracks adds to the guest
        // list.
        NetworkModule.setGuestMode(true)
        service = PlaybackHost.startService(app)
        player = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync().await()
    }

    @After
    fun tearDown() {
        player.release()
        service.destroy()
    }

    /**
     * Waits through PlaybackHost.runUntil until isDone, so get() returns at once with the value or
     * throws the future's failure.
     */
    private fun <T> ListenableFuture<T>.await(): T = also { PlaybackHost.runUntil { isDone } }.get()

    /** Night Drive and Chrome Skyline from the guest list, playing from the first. */
    private fun playTwoTracks() {
        val repo = MusicRepository(NetworkModule.api())
        // The guest session has to exist before guestAdd; the list is read back after both adds so
        // the queue follows the server's order.
        val tracks = runBlocking { NetworkModule.ensureGuestSession(); repo.guestAdd(4); repo.guestAdd(5); repo.guestList().tracks }
        player.setMediaItems(tracks.map { it.toMediaItem(NetworkModule.baseUrl) })
        player.prepare()
        player.play()
        PlaybackHost.runUntil { player.isPlaying }
    }

    /**
     * Flattens a view tree depth-first: a TextView gives its text, a ViewGroup its children's
     * texts in order, and any other view its content description, which is how icon buttons show
     * up; a null view gives an empty list.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull(view?.contentDescription?.toString())
    }

    @Test
    fun widgetShowsThePlayerAndItsButtonsActOnIt() {
        // Host glue: WorkManager (which runs Glance's sessions) for this test's app, and one placed widget, as a launcher gives them.
        val work = Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, work, WorkManagerTaskExecutor(work.taskExecutor)))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val receiver = ComponentName(app, NowPlayingWidgetReceiver::class.java)
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = receiver })
        // Places widget id 1 for the receiver; the update broadcast below makes Glance draw it for
        // the first time.
        widgets.bindAppWidgetId(1, receiver)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        // The action callbacks take a GlanceId, looked up from AppWidget id 1.
        val glanceId = GlanceAppWidgetManager(app).getGlanceIdBy(1)
        // Polls until the widget's flattened texts equal the given list exactly and in order, so a
        // missing or extra label keeps it waiting.
        fun shows(vararg shown: String) = PlaybackHost.runUntil { texts(widgets.getViewFor(1)) == shown.toList() }
        // onAction is suspending, so it is launched on Main; its effect is checked through
        // shows(), not awaited.
        fun tap(button: ActionCallback) = CoroutineScope(Dispatchers.Main).launch { button.onAction(app, glanceId, actionParametersOf()) }

        // The idle texts and the play label, before any queue exists.
        shows("Нищо не свири", "Отвори приложението", "Предишна", "Пусни", "Следваща")
        playTwoTracks()
        // Title, artist, then the three button labels; only the middle label changes with play
        // state.
        shows("Night Drive", "Neon Harbor", "Предишна", "Пауза", "Следваща")
        tap(NextActionCallback())
        shows("Chrome Skyline", "Neon Harbor", "Предишна", "Пауза", "Следваща")
        // Next moved the controller itself to track 5, not just the widget's display.
        assertEquals("5", player.currentMediaItem?.mediaId)
        tap(PlayPauseActionCallback())
        shows("Chrome Skyline", "Neon Harbor", "Предишна", "Пусни", "Следваща")
        tap(PreviousActionCallback())
        shows("Night Drive", "Neon Harbor", "Предишна", "Пусни", "Следваща")
        player.clearMediaItems()
        // Clearing the queue returns the widget to the idle texts.
        shows("Нищо не свири", "Отвори приложението", "Предишна", "Пусни", "Следваща")
        // Cancels Glance's work so it doesn't keep running after the test.
        WorkManager.getInstance(app).cancelAllWork()
    }

    @Test
    fun aCallAndALostBluetoothOutputPauseAndResume() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        playTwoTracks()
        // Entering call mode must pause playback; returning to normal mode must resume it.
        audio.mode = AudioManager.MODE_IN_CALL
        PlaybackHost.runUntil { !player.isPlaying }
        audio.mode = AudioManager.MODE_NORMAL
        PlaybackHost.runUntil { player.isPlaying }

        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(headset, "mPort"), "mRole", 2) // an output (sink)
        // ShadowAudioManager calls device callbacks on the caller's thread, not each one's handler: only the app's get it here.
        fun connected(on: Boolean) {
            // Adds or removes the device in the shadow, then calls only the app's own callbacks
            // directly with that device.
            if (on) shadowOf(audio).addOutputDevice(headset, false) else shadowOf(audio).removeOutputDevice(headset, false)
            ReflectionHelpers.getField<Set<AudioDeviceCallback>>(shadowOf(audio), "audioDeviceCallbacks")
                .filter { it.javaClass.name.startsWith("com.gg") }
                .forEach { if (on) it.onAudioDevicesAdded(arrayOf(headset)) else it.onAudioDevicesRemoved(arrayOf(headset)) }
        }
        connected(true)
        // A noisy broadcast followed by removal of the output, as on a disconnect: playback must
        // stop, then resume when the same output comes back.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        connected(false)
        PlaybackHost.runUntil { !player.isPlaying }
        connected(true)
        PlaybackHost.runUntil { player.isPlaying }
    }

    /** A host on this machine that answers each connection with [reply], or drops it, and counts them. */
    private class Host(reply: String?) {
        /**
         * Port 0 lets the OS pick a free port, which item's URI then carries.
         */
        private val socket = ServerSocket(0)
        val hits = AtomicInteger()
        val item: MediaItem = MediaItem.fromUri("http://127.0.0.1:${socket.localPort}/stream/1.wav")
        init {
            thread(isDaemon = true) {
                while (true) {
                    // accept() throws once close() shuts the socket, which ends the loop and the
                    // thread.
                    val s = runCatching { socket.accept() }.getOrNull() ?: break
                    hits.incrementAndGet()
                    // With no reply the connection closes without a byte, a network failure to the
                    // player; use closes the socket in both cases.
                    s.use { c -> reply?.let { c.getOutputStream().write(it.toByteArray()) } }
                }
            }
        }
        fun close() = socket.close()
    }

    @Test
    fun networkErrorsAreRetriedAndAn404StopsAfterThreeRetries() {
        val down = Host(null)
        player.setMediaItem(down.item)
        player.prepare()
        // The default policy would give up after the fourth failure.
        PlaybackHost.runUntil { down.hits.get() >= 6 }
        assertNull(player.playerError)
        down.close()

        val missing = Host("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n")
        player.setMediaItem(missing.item)
        player.prepare()
        PlaybackHost.runUntil { player.playerError != null }
        assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, player.playerError!!.errorCode)
        // Four connections: the first request plus three retries, after which the bad-status error
        // reaches the controller.
        assertEquals(4, missing.hits.get())
        missing.close()
    }
}
