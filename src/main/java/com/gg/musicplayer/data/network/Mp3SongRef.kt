/*
 * Song reference with an optional numeric id and an optional title.
 */
package com.gg.musicplayer.data.network

data class Mp3SongRef(val id: Int? = null, val title: String? = null)
