/*
 * Plays one guest track end to end: the test finds Night Drive by search, adds it to the guest
 * list, starts the service and connects a PlayerController, waiting on its connect callback before
 * setQueue. It then requires more than a second of real progress, the right track id and title,
 * and that release plus destroy clear the service's static isPlaying flag.
 */
package com.gg.musicplayer.playback

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.MusicRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestServer.resetClient()
    }

    @Test
    fun sessionPlaysAQueuedTrack() {
        NetworkModule.setGuestMode(true)
        val repo = MusicRepository(NetworkModule.api())
        val tracks = runBlocking {
            NetworkModule.ensureGuestSession()
            repo.guestAdd(repo.search("Night Drive").single().id)
            repo.guestList().tracks
        }
        val service = PlaybackHost.startService(app)
        val ctl = PlayerController(app)
        var ready = false
        ctl.connect { ready = true }
        PlaybackHost.runUntil { ready }

        ctl.setQueue(tracks, NetworkModule.baseUrl, 0, 0, true)
        PlaybackHost.runUntil { ctl.isPlaying }
        val start = ctl.currentPositionMs()
        // Measured from the first playing sample, so a full second of actual progress is required,
        // not just a started state.
        PlaybackHost.runUntil { ctl.currentPositionMs() > start + 1000 }
        assertTrue(PlaybackService.isPlaying)
        assertEquals(tracks.single().id, ctl.currentTrackId())
        assertEquals("Night Drive", ctl.rawPlayer()!!.mediaMetadata.title)

        ctl.release()
        service.destroy()
        // The static flag must be false once the service is destroyed.
        assertFalse(PlaybackService.isPlaying)
    }
}
