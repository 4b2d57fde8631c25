/*
 * Groups four nullable settings, each null by default when left unset.
 */
package com.gg.musicplayer.data.model

data class ExtraState(
    val shuffle: Boolean? = null,
    val endBehavior: String? = null,
    val continueOtherList: Boolean? = null,
    val discoverMode: String? = null
)
