/*
 * Describes one device entry; when not passed, online defaults to false, userDisplayName to null
 * and guid to deviceId.
 */
package com.gg.musicplayer.data.network

data class DeviceInfo(
    val deviceId: String,
    val name: String?,
    val customName: String?,
    val os: String?,
    val icon: String?,
    val lastAgo: Long?,
    val online: Boolean = false,
    val userDisplayName: String? = null,
    val guid: String = deviceId,
)
