package com.gg.musicplayer.ui.player

/**
 * Signals that a YouTube conversion has finished. [seq] keeps two events with the same
 * [played] value from comparing equal.
 */
data class YtConversionDone(val seq: Long, val played: Boolean)
