/*
 * Reply shape with one ok flag; when none is given it is false.
 */
package com.gg.musicplayer.data.network

data class TrackUpdateResponse(val ok: Boolean = false)
