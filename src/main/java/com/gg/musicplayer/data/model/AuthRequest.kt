/*
 * Bundles required email and password with optional name and device strings.
 */
package com.gg.musicplayer.data.model

data class AuthRequest(
    val name: String? = null,
    val email: String,
    val password: String,
    val device: String? = null
)
