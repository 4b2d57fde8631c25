/*
 * Single-field data class holding one URL string; equality compares only it.
 */
package com.gg.musicplayer.data.network

data class Mp3ConvertBody(val url: String)
