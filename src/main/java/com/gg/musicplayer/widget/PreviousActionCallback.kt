package com.gg.musicplayer.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class PreviousActionCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // Glance calls this when the widget's previous control is tapped; playback goes back one item.
        withWidgetController(context) { it.seekToPreviousMediaItem() }
    }
}
