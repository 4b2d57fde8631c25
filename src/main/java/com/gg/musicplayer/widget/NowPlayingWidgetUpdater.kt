package com.gg.musicplayer.widget

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState

/**
 * Writes the playback state PlaybackService pushes into every placed [NowPlayingWidget] and
 * redraws it. Nothing here runs on Dispatchers.Main (PlaybackService calls [markPaused] inside
 * runBlocking on the main thread).
 */
object NowPlayingWidgetUpdater {

    suspend fun update(context: Context, hasSession: Boolean, title: String, artist: String, isPlaying: Boolean) {
        forEachWidget(context) { prefs ->
            prefs[NowPlayingWidgetKeys.HAS_SESSION] = hasSession
            prefs[NowPlayingWidgetKeys.TITLE] = title
            prefs[NowPlayingWidgetKeys.ARTIST] = artist
            prefs[NowPlayingWidgetKeys.IS_PLAYING] = isPlaying
        }
    }

    /** Shows the play icon again, keeping title and artist. */
    suspend fun markPaused(context: Context) {
        forEachWidget(context) { prefs -> prefs[NowPlayingWidgetKeys.IS_PLAYING] = false }
    }

    private suspend fun forEachWidget(
        context: Context,
        write: (MutablePreferences) -> Unit,
    ) {
        val widget = NowPlayingWidget()
        GlanceAppWidgetManager(context).getGlanceIds(NowPlayingWidget::class.java).forEach { id ->
            updateAppWidgetState(context, id) { write(it) }
            widget.update(context, id)
        }
    }
}
