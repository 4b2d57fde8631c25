/*
 * Carries a success flag, false by default, and an optional error message.
 */
package com.gg.musicplayer.data.model

data class AuthOkResponse(
    val ok: Boolean = false,
    val error: String? = null
)
