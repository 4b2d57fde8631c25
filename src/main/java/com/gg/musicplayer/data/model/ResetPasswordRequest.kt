/*
 * Groups a token, a new password and its confirmation as three non-null strings.
 */
package com.gg.musicplayer.data.model

data class ResetPasswordRequest(
    val token: String,
    val password: String,
    val password_confirmation: String
)
