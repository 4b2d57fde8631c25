/*
 * Carries a single track id as its only field.
 */
package com.gg.musicplayer.data.network

data class ArtistPlayBody(
    val trackId: Int,
)
