package com.gg.musicplayer

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.gg.musicplayer.data.network.ApiService
import com.gg.musicplayer.data.network.AuthInterceptor
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.network.TokenStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.MediaServer
import java.net.URI

/** The replacement media server, started once per JVM on the port of `gg.server` (set by surefire). */
object TestServer {
    val server: MediaServer by lazy {
        MediaServer(URI(System.getProperty("gg.server") ?: NetworkModule.baseUrl).port).start()
    }

    /**
     * Puts the server back to its catalogue and seed accounts (dropping every session, list and mailed
     * link) and the app's network state back: no token, no guest mode, no guest cookies.
     */
    fun resetClient(): MediaServer {
        server.reset()
        NetworkModule.tokenStore().clearToken()
        NetworkModule.setGuestMode(false)
        NetworkModule.tokenStore().setGuestCookies("")
        return server
    }

    /** Another install of the app (its own TokenStore, so its own device id and token), talking to the same server. */
    class OtherDevice(name: String) {
        val store = TokenStore(PrefsContext(ApplicationProvider.getApplicationContext(), name))
        val api: ApiService = Retrofit.Builder()
            .baseUrl(NetworkModule.baseUrl)
            .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(store)).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    private class PrefsContext(base: Context, private val prefix: String) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            baseContext.getSharedPreferences("${prefix}_$name", mode)
    }
}
