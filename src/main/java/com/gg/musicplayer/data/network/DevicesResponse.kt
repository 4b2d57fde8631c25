/*
 * Wraps a list of DeviceInfo; ok must be given, while devices defaults to empty.
 */
package com.gg.musicplayer.data.network

data class DevicesResponse(val ok: Boolean, val devices: List<DeviceInfo> = emptyList())
