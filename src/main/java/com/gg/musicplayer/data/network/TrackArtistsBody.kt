package com.gg.musicplayer.data.network

/**
 * The artist ids sent as the JSON body of setTrackArtists.
 */
data class TrackArtistsBody(val artistIds: List<Int>)
