/*
 * Logout result, with ok false, removed zero and error null unless the caller passes them.
 */
package com.gg.musicplayer.data.network

data class DeviceLogoutResponse(val ok: Boolean = false, val removed: Int = 0, val error: String? = null)
