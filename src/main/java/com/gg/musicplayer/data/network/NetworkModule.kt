/*
 * Builds and holds one OkHttp client and one Retrofit instance for the configured server, and
 * exposes the TokenStore they share. init must run first, because api(), tokenStore() and the
 * guest-session call all use the objects it builds. Before init, isLoggedIn() and isGuestMode()
 * report false, and the guest-session call does nothing. Every request passes through
 * AuthInterceptor, which is built over the same TokenStore. ensureGuestSession sends the stored
 * guest cookies to the player page and saves them merged with any cookies the server sets.
 */
package com.gg.musicplayer.data.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkModule {
    const val BASE_URL = "https://media-service.example/"

    /**
     * The server every request, stream, artwork and download goes to: BASE_URL, unless the
     * system property `gg.server` (runs and tests on this machine) points elsewhere.
     */
    val baseUrl: String = System.getProperty("gg.server") ?: BASE_URL

    /**
     * These stay null until init runs, so calls that force-unwrap them throw if init was skipped.
     */
    private var okHttpClient: OkHttpClient? = null
    private var tokenStore: TokenStore? = null
    private var retrofit: Retrofit? = null

    fun init(context: Context) {
        // Repeat calls return here, so the Context from the first call is the one the TokenStore
        // keeps.
        if (retrofit != null) return
        tokenStore = TokenStore(context)
        val logging = HttpLoggingInterceptor().apply {
            // At level NONE this interceptor logs nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenStore!!))
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Each call asks Retrofit for a new ApiService proxy over the shared client.
     */
    fun api(): ApiService = retrofit!!.create(ApiService::class.java)
    fun tokenStore(): TokenStore = tokenStore!!
    fun isLoggedIn(): Boolean = tokenStore?.getToken() != null

    /**
     * Guest session bootstrap.
     *
     * Requests the `/player` page, sending the stored guest cookies, and
     * merges any cookies set by the response into the stored guest cookies.
     */
    suspend fun ensureGuestSession() = withContext(Dispatchers.IO) {
        // Before init, no request is made.
        val store = tokenStore ?: return@withContext
        val existing = parseCookies(store.getGuestCookies())

        val req = Request.Builder()
            .url(baseUrl + "player")
            .apply {
                if (existing.isNotEmpty()) {
                    header("Cookie", existing.entries.joinToString("; ") { "${it.key}=${it.value}" })
                }
            }
            .build()

        // The blocking execute is acceptable here because it runs on the IO dispatcher, and use
        // closes the response body.
        okHttpClient!!.newCall(req).execute().use { resp ->
            val freshFromSet = resp.headers("Set-Cookie")
                .mapNotNull { line ->
                    val nameValue = line.substringBefore(';').split("=", limit = 2)
                    // Only the part before the first ';' counts, so "sid=abc; Path=/" yields sid
                    // to abc. Lines without '=' are dropped.
                    if (nameValue.size == 2) nameValue else null
                }
                .associate { it[0].trim() to it[1].trim() }
            // Map plus lets the right side win, so a name the server sets again replaces the
            // stored value.
            val merged = existing + freshFromSet
            if (merged.isNotEmpty()) {
                store.setGuestCookies(merged.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
        }
    }

    /** "name=value; name2=value2" → map. */
    private fun parseCookies(raw: String?): Map<String, String> {
        // A null or empty value gives the single piece "", which the blank-name check drops, so
        // the result is an empty map.
        return (raw ?: "").split(";")
            .mapNotNull {
                val kv = it.trim().split("=", limit = 2)
                // The limit of 2 keeps any later '=' in the value, so "b=x=y" maps b to "x=y".
                if (kv.size == 2 && kv[0].isNotBlank()) kv[0] to kv[1] else null
            }
            .toMap()
    }

    /** True when the user is running without an account on this device. */
    fun isGuestMode(): Boolean = !isLoggedIn() && tokenStore?.isGuestMode() == true

    fun setGuestMode(enabled: Boolean) { tokenStore?.setGuestMode(enabled) }

    /**
     * Only the token is cleared, and the guest-mode flag is left as it was.
     */
    fun logout() { tokenStore?.clearToken() }
}
