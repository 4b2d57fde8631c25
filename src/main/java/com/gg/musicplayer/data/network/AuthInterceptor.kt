/*
 * OkHttp interceptor that rebuilds every outgoing request with the device id and a JSON Accept
 * header. It adds a Bearer Authorization header only when a token is stored, and attaches stored
 * guest cookies only for paths under /api/guest/.
 */
package com.gg.musicplayer.data.network

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenStore: TokenStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // header() replaces any same-named header already present.
        val builder = original.newBuilder()
            .header("X-Device-Id", tokenStore.getOrCreateDeviceId())
            .header("Accept", "application/json")

        tokenStore.getToken()?.let { token ->
            builder.header("Authorization", "Bearer $token")
        }

        // Guest endpoints are session-based and need the stored guest cookies.
        if (original.url.encodedPath.startsWith("/api/guest/")) {
            tokenStore.getGuestCookies()?.let { cookie ->
                builder.header("Cookie", cookie)
            }
        }

        return chain.proceed(builder.build())
    }
}
