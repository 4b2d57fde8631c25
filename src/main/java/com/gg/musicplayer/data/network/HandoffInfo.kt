/*
 * Playback state of one handoff, identified by id.
 */
package com.gg.musicplayer.data.network

/**
 * All fields except id default to null when absent.
 */
data class HandoffInfo(
    val id: Int,
    val trackId: Int? = null,
    val position: Double? = null,
    val playlistId: Int? = null,
    val currentIndex: Int? = null,
    val shuffle: Boolean? = null,
    val endBehavior: String? = null,
    val discoverMode: String? = null,
    val continueOtherList: Boolean? = null,
)
