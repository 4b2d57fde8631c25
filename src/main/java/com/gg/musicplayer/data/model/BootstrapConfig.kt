/*
 * Groups a base URL, app name, two feature flags and a playlist track limit defaulting to zero.
 */
package com.gg.musicplayer.data.model

data class BootstrapConfig(
    val baseUrl: String,
    val appName: String,
    val featureHandoff: Boolean,
    val featureMp3: Boolean,
    val playlistMaxTracks: Int = 0
)
