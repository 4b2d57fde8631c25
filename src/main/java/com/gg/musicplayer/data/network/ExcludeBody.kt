/*
 * Request body listing integer ids to exclude; limit defaults to one when not passed.
 */
package com.gg.musicplayer.data.network

data class ExcludeBody(val exclude: List<Int>, val limit: Int = 1)
