package com.gg.musicplayer.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition

class NowPlayingWidget : GlanceAppWidget() {

    /**
     * Must match the currentState<Preferences>() read below, or that read gets the wrong state
     * type.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val prefs = currentState<Preferences>()
            // Absent keys, as before anything is stored, fall back to no session, blank text and
            // paused.
            val hasSession = prefs[NowPlayingWidgetKeys.HAS_SESSION] ?: false
            val title = prefs[NowPlayingWidgetKeys.TITLE].orEmpty()
            val artist = prefs[NowPlayingWidgetKeys.ARTIST].orEmpty()
            val isPlaying = prefs[NowPlayingWidgetKeys.IS_PLAYING] ?: false
            NowPlayingContent(
                context = context,
                hasSession = hasSession,
                title = title,
                artist = artist,
                isPlaying = isPlaying,
            )
        }
    }
}
