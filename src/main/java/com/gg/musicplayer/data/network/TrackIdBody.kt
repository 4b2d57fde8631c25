/*
 * Single-field data class holding one integer track id; nothing else.
 */
package com.gg.musicplayer.data.network

data class TrackIdBody(val trackId: Int)
