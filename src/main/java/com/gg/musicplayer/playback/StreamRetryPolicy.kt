package com.gg.musicplayer.playback

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Load error policy with a minimum retry count of [MAX_CONNECTIVITY_RETRIES]. Errors caused by
 * an HTTP response code stop being retried once they have occurred more than
 * [HTTP_ERROR_RETRIES] times; all other errors use the default retry delay.
 */
@UnstableApi
class StreamRetryPolicy : DefaultLoadErrorHandlingPolicy(MAX_CONNECTIVITY_RETRIES) {
    /**
     * Returning C.TIME_UNSET makes the loader stop retrying and report the error.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val ex = loadErrorInfo.exception
        // With a limit of 3, error counts 1 to 3 still retry with the default delay, and count 4
        // stops.
        if (ex is HttpDataSource.InvalidResponseCodeException &&
            loadErrorInfo.errorCount > HTTP_ERROR_RETRIES
        ) {
            return C.TIME_UNSET
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    private companion object {
        /**
         * Minimum retry count passed to the default policy for errors that keep retrying.
         */
        const val MAX_CONNECTIVITY_RETRIES = 120
        const val HTTP_ERROR_RETRIES = 3
    }
}
