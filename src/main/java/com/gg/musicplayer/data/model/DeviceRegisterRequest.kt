/*
 * Holds a single optional name, null when not given.
 */
package com.gg.musicplayer.data.model

data class DeviceRegisterRequest(
    val name: String? = null
)
