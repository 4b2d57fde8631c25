package com.gg.musicplayer.data.guest

import android.content.Context
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.model.Track
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Small on-device storage for guests, kept in this device's SharedPreferences.
 *
 * What it holds:
 *   - the discover and shuffle toggles
 *   - the id of the last track
 *   - a play history used for "Quick Dial" — top songs ranked by how often and recently they were played
 */
class GuestPrefs(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Defaults to true until first set; shuffle defaults to false.
     */
    var discover: Boolean
        get() = prefs.getBoolean(KEY_DISCOVER, true)
        set(value) = prefs.edit().putBoolean(KEY_DISCOVER, value).apply()

    var shuffle: Boolean
        get() = prefs.getBoolean(KEY_SHUFFLE, false)
        set(value) = prefs.edit().putBoolean(KEY_SHUFFLE, value).apply()

    /** Id of the last track, or null if none is stored. */
    var lastTrackId: Int?
        get() = prefs.getInt(KEY_LAST_TRACK, -1).takeIf { it >= 0 }
        set(value) = prefs.edit().putInt(KEY_LAST_TRACK, value ?: -1).apply()

    /** Record one play of [track]; bumps its play count. */
    fun recordPlay(track: Track) {
        val history = history().toMutableList()
        val index = history.indexOfFirst { it.track.id == track.id }
        val now = System.currentTimeMillis()
        if (index >= 0) {
            val entry = history[index]
            // Refreshes the stored snapshot from the current track, so newer title or artwork
            // replaces the old one.
            history[index] = entry.copy(track = toSearchResult(track), count = entry.count + 1, lastPlayedAt = now)
        } else {
            history.add(HistoryEntry(toSearchResult(track), 1, now))
        }
        // Keep only the top entries by rank.
        val trimmed = history.sortedWith(RANK).take(MAX_HISTORY)
        // Trimming happens before saving: if all 100 kept entries have count 2 or more, a first
        // play (count 1) is dropped at once.
        prefs.edit().putString(KEY_HISTORY, gson.toJson(trimmed)).apply()
    }

    /** The most-played, most-recent songs first, up to [limit]. */
    fun quickDial(limit: Int): List<SearchResult> =
        history().sortedWith(RANK).take(limit).map { it.track }

    private fun history(): List<HistoryEntry> {
        val json = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<HistoryEntry>>() {}.type
            // Null entries in the stored list are dropped.
            gson.fromJson<List<HistoryEntry>>(json, type)
                .orEmpty()
                .filterNotNull()
        } catch (e: Exception) {
            // Unparseable JSON reads as an empty history, and the next recordPlay overwrites it.
            emptyList()
        }
    }

    /**
     * Arguments are positional, so their order must match SearchResult's constructor.
     */
    private fun toSearchResult(track: Track) = SearchResult(
        track.id,
        track.fullTitle,
        track.title,
        track.artist,
        track.album,
        null,
        track.url,
        null,
        null,
        null,
        track.durationHint,
        track.artwork,
    )

    /**
     * Field names become the saved JSON keys; renaming one loses values already stored.
     */
    private data class HistoryEntry(
        val track: SearchResult,
        val count: Int,
        val lastPlayedAt: Long,
    )

    private companion object {
        // These keys and the file name are on disk; changing one orphans saved data.
        const val PREFS = "guest_player"
        const val KEY_DISCOVER = "discover"
        const val KEY_SHUFFLE = "shuffle"
        const val KEY_LAST_TRACK = "last_track_id"
        const val KEY_HISTORY = "history"
        const val MAX_HISTORY = 100

        /** Most-played first; ties broken by most-recently-played. */
        val RANK = compareByDescending<HistoryEntry> { it.count }
            .thenByDescending { it.lastPlayedAt }
    }
}
