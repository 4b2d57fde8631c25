package com.gg.musicplayer.playback

import android.content.Context

/**
 * The last per-track playback position as SharedPreferences.
 */
object ResumePoint {

    private const val PREFS = "gg_resume_point"
    /**
     * There is only one slot: saving another track overwrites the previous one.
     */
    private const val KEY_TRACK_ID = "track_id"
    private const val KEY_POSITION_MS = "position_ms"

    /** Saves the position of one track, replacing any earlier one. */
    fun save(context: Context, trackId: Int, positionMs: Long) {
        // Negative positions are stored as 0.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_TRACK_ID, trackId)
            .putLong(KEY_POSITION_MS, positionMs.coerceAtLeast(0L))
            .apply()
    }

    /** Returns the saved position in milliseconds, or 0 for tracks with no trace. */
    fun positionFor(context: Context, trackId: Int): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing entry reads as -1, and an id of -1 still gets 0 because no position is stored.
        if (prefs.getInt(KEY_TRACK_ID, -1) != trackId) return 0L
        return prefs.getLong(KEY_POSITION_MS, 0L)
    }
}
