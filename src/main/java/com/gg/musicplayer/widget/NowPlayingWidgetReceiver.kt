/*
 * Hands Glance a NowPlayingWidget instance, which it uses to draw and update every placed copy of
 * that widget.
 */
package com.gg.musicplayer.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Hosts [NowPlayingWidget] (declared in the manifest). */
class NowPlayingWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NowPlayingWidget()
}
