package com.gg.musicplayer.playback

import com.google.common.util.concurrent.SettableFuture

/** Completes a deferred [SettableFuture] with the result of a suspend [block], routing failures. */
internal suspend fun completeFuture(future: SettableFuture<Any>, block: suspend () -> Any) {
    try {
        future.set(block())
    } catch (e: Exception) {
        future.setException(e)
    }
}
