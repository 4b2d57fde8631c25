/*
 * Device-name result, with ok defaulting to false and name to null.
 */
package com.gg.musicplayer.data.network

data class DeviceNameResponse(val ok: Boolean = false, val name: String? = null)
