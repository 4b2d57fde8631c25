package com.gg.musicplayer.update

/** Обявата за нова версия. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    /** SHA-256 (hex) на изтегления APK. */
    val sha256: String,
    val size: Long = 0,
    /** Минимален SDK на устройството за това обновление. */
    val minSdk: Int = 0,
    val changelog: String = "",
)
