package com.gg.musicplayer.playback

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.network.NetworkModule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun wav(seconds: Int): ByteArray {
        val rate = 8000; val data = rate * 2 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    @Test
    fun sessionPlaysAQueuedTrack() {
        val body = wav(20)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", URI(NetworkModule.baseUrl).port), 0)
        http.createContext("/") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        http.start()
        val service = PlaybackHost.startService(app)
        try {
            val ctl = PlayerController(app)
            var ready = false
            ctl.connect { ready = true }
            PlaybackHost.runUntil { ready }
            ctl.setQueue(listOf(Track(7, "Песен", "Изпълнител", "/stream/7", 20.0, null, null, null)), NetworkModule.baseUrl, 0, 0, true)
            PlaybackHost.runUntil { ctl.isPlaying }
            val start = ctl.currentPositionMs()
            PlaybackHost.runUntil { ctl.currentPositionMs() > start + 1000 }
            assertTrue(PlaybackService.isPlaying)
            assertEquals(7, ctl.currentTrackId())
            ctl.release()
        } finally {
            service.destroy()
            http.stop(0)
        }
        assertTrue(!PlaybackService.isPlaying)
    }
}
