/*
 * Playback state sent to request a handoff.
 */
package com.gg.musicplayer.data.network

/**
 * position, shuffle and endBehavior are required; discoverMode defaults to "similar".
 */
data class HandoffRequest(
    val toDeviceId: String?,
    val trackId: Int?,
    val position: Double,
    val playlistId: Int?,
    val currentIndex: Int?,
    val volume: Double?,
    val shuffle: Boolean,
    val endBehavior: String,
    val discoverMode: String = "similar",
    val continueOtherList: Boolean = false,
)
