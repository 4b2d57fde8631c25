package com.gg.musicplayer.ui.player

import android.os.Build

/** Registers this device's model with the server; failures are ignored. */
internal suspend fun PlayerViewModel.registerDeviceSafely() {
    // Any exception is swallowed, so the caller never sees a registration failure.
    try {
        repository.registerDevice(Build.MODEL)
    } catch (e: Exception) {
    }
}
