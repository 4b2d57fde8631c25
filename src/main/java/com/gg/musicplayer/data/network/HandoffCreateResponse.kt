/*
 * Handoff creation result; ok must be given, while id stays null unless supplied.
 */
package com.gg.musicplayer.data.network

data class HandoffCreateResponse(val ok: Boolean, val id: Int? = null)
