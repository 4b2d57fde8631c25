/*
 * Pairs an ok flag with a UserInfo object, both required on construction.
 */
package com.gg.musicplayer.data.model

data class MeResponse(
    val ok: Boolean,
    val user: UserInfo
)
