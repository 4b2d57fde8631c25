/*
 * Pairs an HTTP status code with a typed body that may be null.
 */
package com.gg.musicplayer.data.repository

data class HttpResult<T>(val code: Int, val body: T?)
