package com.gg.musicplayer.data.model

// Google login request (expects Google id_token).
data class GoogleAuthRequest(
    val id_token: String,
    val device: String? = null
)
