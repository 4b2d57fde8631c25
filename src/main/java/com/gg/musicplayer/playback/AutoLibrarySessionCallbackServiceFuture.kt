/*
 * Runs a suspending block and completes the future with its value, or with the Exception it
 * throws.
 */
package com.gg.musicplayer.playback

import com.google.common.util.concurrent.SettableFuture

internal suspend fun serviceFuture(
    future: SettableFuture<Any?>,
    block: suspend () -> Any?,
) {
    try {
        future.set(block())
    } catch (error: Exception) {
        future.setException(error)
    }
}
