package com.gg.musicplayer.ui.search

/**
 * Process-wide state of the YouTube search feature.
 *
 * - [disabled] is set after the server answers a YouTube search with 503.
 * - [blockedUntilMs] / [blockedMessage] store the client-side 429 cooldown so a
 *   recreated search screen keeps showing the hint instead of firing another request.
 *
 * Kept on an `internal object` so it outlives any ViewModel instance.
 */
internal object YoutubeSearchGate {
    /**
     * Each field is volatile on its own; the 429 pair is written in two separate steps.
     */
    @Volatile var blockedUntilMs: Long = 0L
    @Volatile var blockedMessage: String? = null
    @Volatile var disabled: Boolean = false
}
