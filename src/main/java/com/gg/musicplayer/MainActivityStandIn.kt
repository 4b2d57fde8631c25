package com.gg.musicplayer

import androidx.activity.ComponentActivity

/**
 * Stand-in while MainActivity.kt is still off the build: PlaybackService and the widget open
 * MainActivity. Delete this file when MainActivity.kt joins the build.
 */
class MainActivity : ComponentActivity()
