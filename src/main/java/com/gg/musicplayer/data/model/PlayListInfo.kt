/*
 * Holds one playlist's id, nullable title, and integer locked and songs values; is_discovery_allow
 * is optional.
 */
package com.gg.musicplayer.data.model

data class PlayListInfo (
    val id:Int,
    val title : String?,
    val locked : Int,
    val songs  : Int,
    val is_discovery_allow:Int? = null,
)
