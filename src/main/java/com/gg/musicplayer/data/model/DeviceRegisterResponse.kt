/*
 * Pairs a success flag with a required, non-null device ID string.
 */
package com.gg.musicplayer.data.model

data class DeviceRegisterResponse(
    val ok: Boolean,
    val deviceId: String
)
