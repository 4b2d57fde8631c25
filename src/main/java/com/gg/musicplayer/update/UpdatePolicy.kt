package com.gg.musicplayer.update

/**
 * Чиста логика на обновяването — изнесена от Android-зависимите класове.
 */
object UpdatePolicy {

    /** Подходяща ли е обявата за това устройство и текущо приложение. */
    fun isNewer(info: UpdateInfo, currentVersionCode: Long, sdkInt: Int): Boolean =
        info.versionCode > currentVersionCode && sdkInt >= info.minSdk

    /**
     * Къде да се чете обявата: текущата версия и SDK се добавят като
     * параметри. `&` вместо `?`, когато base вече носи параметри.
     */
    fun checkUrl(base: String, currentVersionCode: Long, sdkInt: Int): String {
        val separator = if (base.contains('?')) '&' else '?'
        return "$base${separator}versionCode=$currentVersionCode&sdk=$sdkInt"
    }

    /**
     * Разрешава apkUrl спрямо checkUrl. Приемат се само https (и http при
     * allowHttp) адреси с хост; иначе null.
     */
    fun resolveApkUrl(checkUrl: String, apkUrl: String, allowHttp: Boolean = false): String? {
        // A relative "app.apk" resolves against the check URL's directory. A malformed URI gives
        // null.
        val resolved = runCatching { java.net.URI(checkUrl).resolve(apkUrl.trim()) }
            .getOrNull() ?: return null
        val scheme = resolved.scheme?.lowercase()
        val acceptable = scheme == "https" || (allowHttp && scheme == "http")
        if (!acceptable || resolved.host.isNullOrEmpty()) return null
        return resolved.toString()
    }

    /** SHA-256 като 64 малки hex знака. */
    fun isSha256(hex: String): Boolean =
        hex.length == 64 && hex.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Negative bytes format as two digits, so 32 bytes give the 64 characters that isSha256
     * expects.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
