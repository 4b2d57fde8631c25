/*
 * Single-field data class holding a device name string; nothing else.
 */
package com.gg.musicplayer.data.network

data class DeviceNameBody(val name: String)
