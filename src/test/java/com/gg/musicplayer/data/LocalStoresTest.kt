/*
 * Checks three on-device stores against real SharedPreferences under Robolectric. These are the
 * guest play ranking, the recent-search list and the device id. Persistence is checked by building
 * a second instance on the same context.
 */
package com.gg.musicplayer.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.gg.musicplayer.data.guest.GuestPrefs
import com.gg.musicplayer.data.local.RecentSearchesStore
import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.data.network.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The duration is 60.0; the last three fields are left null.
     */
    private fun track(id: Int) = Track(id, "Song $id", "Artist", "/stream/$id", 60.0, null, null, null)

    @Test
    fun guestQuickDialRanksByPlayCountThenRecency() {
        val prefs = GuestPrefs(context)
        prefs.recordPlay(track(1))
        // Sleeps keep the play times apart, so the recency ordering is not left to ties.
        Thread.sleep(2)
        prefs.recordPlay(track(2))
        Thread.sleep(2)
        prefs.recordPlay(track(3))
        Thread.sleep(2)
        prefs.recordPlay(track(1))
        // Track 1 comes first with two plays. Tracks 3 and 2 have one play each, so the more
        // recent 3 comes before 2.
        assertEquals(listOf(1, 3, 2), prefs.quickDial(10).map { it.id })
        // A new instance returns the same ranking, so the plays persisted, and the limit of 2 cuts
        // the list at 1 and 3.
        assertEquals(listOf(1, 3), GuestPrefs(context).quickDial(2).map { it.id })
    }

    @Test
    fun recentSearchesKeepOrderDropDuplicatesAndCapAtTen() {
        val store = RecentSearchesStore(context)
        (1..12).forEach { store.add("q$it") }
        // After twelve adds the list holds q12 down to q3. "  Q5 " is trimmed and replaces q5
        // regardless of case, then goes to the front, which leaves ten entries.
        store.add("  Q5 ")
        val all = store.getAll()
        assertEquals(10, all.size)
        assertEquals(listOf("Q5", "q12", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3"), all)
        store.remove("q12")
        // After removing q12, the next newest, q11, moves up to second place.
        assertEquals(listOf("Q5", "q11"), store.getAll().take(2))
        store.clear()
        assertEquals(emptyList<String>(), store.getAll())
    }

    @Test
    fun deviceIdStaysTheSameAcrossInstances() {
        val id = TokenStore(context).getOrCreateDeviceId()
        assertEquals(id, TokenStore(context).getOrCreateDeviceId())
        // An empty id would make the sameness check above pass trivially.
        assertNotEquals("", id)
    }
}
