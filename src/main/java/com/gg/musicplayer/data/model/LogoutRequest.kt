/*
 * Carries one Boolean field, all, which is false unless the caller sets it.
 */
package com.gg.musicplayer.data.model

data class LogoutRequest(
    val all: Boolean = false
)
