/*
 * Single-field data class carrying an email; equality compares only that email.
 */
package com.gg.musicplayer.data.model

data class ResendVerificationRequest(val email: String)
