/*
 * Immutable user record whose fields are all non-null, with an isAdmin flag kept beside role.
 */
package com.gg.musicplayer.data.model

data class UserInfo(
    val id: Int,
    val name: String,
    val email: String,
    val role: String,
    val isAdmin: Boolean
)
