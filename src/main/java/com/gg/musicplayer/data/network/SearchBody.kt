/*
 * Single-field data class holding one query string; equality compares only it.
 */
package com.gg.musicplayer.data.network

data class SearchBody(val query: String)
