package com.gg.musicplayer.data.network

import android.content.Context
import java.util.UUID

/**
 * What the network layer keeps across restarts, in this device's SharedPreferences:
 * the bearer token, a per-install device id, the guest session cookies and the guest-mode flag.
 */
class TokenStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Made once and kept, so the server sees the same device on every request. */
    fun getOrCreateDeviceId(): String =
        prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun clearToken() = prefs.edit().remove(KEY_TOKEN).apply()

    fun getGuestCookies(): String? = prefs.getString(KEY_GUEST_COOKIES, null)

    fun setGuestCookies(cookies: String) = prefs.edit().putString(KEY_GUEST_COOKIES, cookies).apply()

    fun isGuestMode(): Boolean = prefs.getBoolean(KEY_GUEST_MODE, false)

    fun setGuestMode(enabled: Boolean) = prefs.edit().putBoolean(KEY_GUEST_MODE, enabled).apply()

    private companion object {
        const val PREFS = "gg_auth"
        const val KEY_TOKEN = "token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_GUEST_COOKIES = "guest_cookies"
        const val KEY_GUEST_MODE = "guest_mode"
    }
}
