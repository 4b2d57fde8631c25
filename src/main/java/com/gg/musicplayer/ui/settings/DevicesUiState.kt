/*
 * State for the device list screen; by default it is loading, with no devices, error or message.
 */
package com.gg.musicplayer.ui.settings

import com.gg.musicplayer.data.network.DeviceInfo

data class DevicesUiState(
    val loading: Boolean = true,
    val devices: List<DeviceInfo> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
