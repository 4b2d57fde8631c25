/*
 * Keeps all queries in one preference string joined by a control character; add moves a
 * case-insensitive duplicate to the front, remove drops exact matches, clear deletes the key.
 */
package com.gg.musicplayer.data.local

import android.content.Context

/**
 * Recent search queries, most recent first, kept in a small
 * SharedPreferences-backed list of at most [MAX_ITEMS] entries.
 */
class RecentSearchesStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("gg_recent_searches", Context.MODE_PRIVATE)

    /**
     * Blank pieces are dropped, so an empty stored string reads as an empty list.
     */
    fun getAll(): List<String> =
        prefs.getString(KEY_ITEMS, null)?.split(SEPARATOR)?.filter { it.isNotBlank() }.orEmpty()

    fun add(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // Adding "Rock" to [rock, jazz] gives [Rock, jazz], keeping one copy regardless of case.
        val updated = (listOf(q) + getAll().filterNot { it.equals(q, ignoreCase = true) })
            .take(MAX_ITEMS)
        prefs.edit().putString(KEY_ITEMS, updated.joinToString(SEPARATOR)).apply()
    }

    fun remove(query: String) {
        prefs.edit().putString(KEY_ITEMS, getAll().filterNot { it == query }.joinToString(SEPARATOR)).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    companion object {
        private const val KEY_ITEMS = "items"
        private const val SEPARATOR = "\u0001"
        private const val MAX_ITEMS = 10
    }
}
