/*
 * Single-field data class holding a token string; equality compares only it.
 */
package com.gg.musicplayer.data.model

data class VerifyEmailRequest(val token: String)
