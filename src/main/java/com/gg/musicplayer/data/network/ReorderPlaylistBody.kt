/*
 * Holds track ids as a list, so their order is kept.
 */
package com.gg.musicplayer.data.network

data class ReorderPlaylistBody(val trackIds: List<Int>)
