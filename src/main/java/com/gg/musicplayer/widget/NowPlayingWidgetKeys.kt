/*
 * Preferences DataStore keys for the widget's stored state: whether a session exists, the title,
 * the artist and the playing flag.
 */
package com.gg.musicplayer.widget

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * DataStore keys for widget state.
 */
object NowPlayingWidgetKeys {
    val HAS_SESSION = booleanPreferencesKey("has_session")
    val TITLE = stringPreferencesKey("title")
    val ARTIST = stringPreferencesKey("artist")
    val IS_PLAYING = booleanPreferencesKey("is_playing")
}
