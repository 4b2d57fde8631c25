/*
 * Status of an MP3 job and its resulting song.
 */
package com.gg.musicplayer.data.network

/**
 * Every field has a default: false, 0 or null.
 */
data class Mp3JobResponse(
    val success: Boolean = false,
    val job_id: String? = null,
    val status: String? = null,
    val progress: Int = 0,
    val stage: String? = null,
    val error: String? = null,
    val song: Mp3SongRef? = null,
    val songId: Int? = null,
    val defaultListId: Int? = null,
    val defaultListName: String? = null,
    val playlistFull: Boolean = false,
)
