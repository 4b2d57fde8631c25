package com.gg.musicplayer.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for a validated (i.e. actually usable) network.
 *
 * [awaitOnline] short-circuits immediately when a usable network already exists.
 */
object NetworkWaiter {

    /**
     * True when the active network has both the internet capability and internet validation,
     * or when no [ConnectivityManager] is available.
     */
    fun isOnline(context: Context): Boolean {
        // Without a ConnectivityManager there is no way to tell, so this reports online rather
        // than blocking callers.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        // When there is no active network, there are no capabilities, so this reports offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.isUsable()
    }

    /**
     * Suspends until there is a usable network or [timeoutMs] elapses.
     *
     * @return true if online (or no [ConnectivityManager] is available), false if the wait
     *   timed out.
     */
    suspend fun awaitOnline(context: Context, timeoutMs: Long): Boolean {
        if (isOnline(context)) return true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true

        var callback: ConnectivityManager.NetworkCallback? = null
        return try {
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine { cont ->
                    val cb = object : ConnectivityManager.NetworkCallback() {
                        override fun onCapabilitiesChanged(
                            network: Network,
                            caps: NetworkCapabilities,
                        ) {
                            // The isActive check lets only the first usable update resume.
                            // Resuming twice would throw.
                            if (caps.isUsable() && cont.isActive) cont.resume(true)
                        }
                    }
                    // The callback is kept outside the block so the finally clause can unregister
                    // it after success, timeout or cancellation.
                    callback = cb
                    cm.registerDefaultNetworkCallback(cb)
                }
            } ?: false
        } finally {
            // Unregister failures are ignored so cleanup never masks the result.
            callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        }
    }

    /** A network with the internet capability that Android has also validated. */
    private fun NetworkCapabilities.isUsable(): Boolean =
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
