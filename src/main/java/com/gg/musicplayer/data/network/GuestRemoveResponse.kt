/*
 * Guest removal result; ok and removed both default to false when not passed.
 */
package com.gg.musicplayer.data.network

data class GuestRemoveResponse(val ok: Boolean = false, val removed: Boolean = false)
