/*
 * Pairs a success flag with a token and user, either possibly null.
 */
package com.gg.musicplayer.data.model

data class AuthResponse(
    val ok: Boolean,
    val token: String?,
    val user: UserInfo?
)
