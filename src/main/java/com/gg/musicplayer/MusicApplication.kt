/*
 * Application subclass that publishes itself as a static instance, then initializes NetworkModule
 * with itself at startup.
 */
package com.gg.musicplayer

import android.app.Application
import com.gg.musicplayer.data.network.NetworkModule

class MusicApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        NetworkModule.init(this)
    }

    companion object {
        lateinit var instance: MusicApplication
            private set
    }
}
