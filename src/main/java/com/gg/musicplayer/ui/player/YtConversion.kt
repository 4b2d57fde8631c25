package com.gg.musicplayer.ui.player

/** State of a YouTube conversion: progress, current stage and error. */
data class YtConversion(
    val running: Boolean = true,
    val progress: Int = 0,
    val stage: String? = null,
    val error: String? = null,
)
