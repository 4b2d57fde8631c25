/*
 * Runs when the widget's play/pause control is tapped: it reads the playing state from the
 * controller that withWidgetController hands to its block and sends the opposite command.
 */
package com.gg.musicplayer.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class PlayPauseActionCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // One control for both: pauses while playing, otherwise plays.
        withWidgetController(context) { if (it.isPlaying) it.pause() else it.play() }
    }
}
