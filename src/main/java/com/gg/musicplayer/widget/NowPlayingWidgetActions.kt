/*
 * Connects a short-lived Media3 controller to PlaybackService, runs the caller's block with it,
 * then releases it. The connection is awaited on the main dispatcher under a timeout, and a failed
 * or slow connection skips the block without an error.
 */
package com.gg.musicplayer.widget

import android.content.ComponentName
import android.content.Context
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.gg.musicplayer.playback.PlaybackService
import com.google.common.util.concurrent.MoreExecutors
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Upper bound on waiting for the controller to connect; at 3,000 ms the wait is abandoned.
 */
private const val CONNECT_TIMEOUT_MS = 3_000L

/**
 * Runs [block] with a MediaController connected to [PlaybackService].
 * Does nothing if the controller cannot connect within the timeout.
 */
suspend fun withWidgetController(context: Context, block: (MediaController) -> Unit) {
    val appContext = context.applicationContext
    withContext(Dispatchers.Main.immediate) {
        val token = SessionToken(
            appContext,
            ComponentName(appContext, PlaybackService::class.java)
        )
        val controller = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine<MediaController?> { cont ->
                val future = MediaController.Builder(appContext, token).buildAsync()
                future.addListener(
                    {
                        // A failed connection makes get() throw, so runCatching resumes with null
                        // and the elvis below returns early without calling the block.
                        cont.resume(runCatching { future.get() }.getOrNull())
                    },
                    MoreExecutors.directExecutor()
                )
                // When the timeout cancels this wait, the pending connection is cancelled too.
                cont.invokeOnCancellation { future.cancel(true) }
            }
        } ?: return@withContext
        try {
            block(controller)
        } finally {
            // Runs even if the block throws.
            controller.release()
        }
    }
}
