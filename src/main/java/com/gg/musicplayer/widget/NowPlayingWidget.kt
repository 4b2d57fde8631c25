/*
 * Draws a now-playing home-screen widget from Glance preferences state. provideGlance reads a
 * session flag, title, artist and playing flag stored under NowPlayingWidgetKeys and hands them to
 * NowPlayingContent. The layout pairs an info area that opens MainActivity with previous,
 * play/pause and next buttons, each running its own action callback. The widget shows only the
 * values last written under those keys.
 */
package com.gg.musicplayer.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.gg.musicplayer.MainActivity
import com.gg.musicplayer.R

class NowPlayingWidget : GlanceAppWidget() {

    /**
     * With this definition, currentState<Preferences>() reads this widget's own preferences store,
     * so the NowPlayingWidgetKeys values must be written into that same store to appear here.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val prefs = currentState<Preferences>()
            // Missing keys fall back to false or an empty string, so a widget whose state was
            // never written shows the no-session texts and a play icon.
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

/**
 * Builds the layout only from its arguments and resources; it reads no widget state itself, so it
 * can be rendered with any set of values.
 */
@Composable
fun NowPlayingContent(
    context: Context,
    hasSession: Boolean,
    title: String,
    artist: String,
    isPlaying: Boolean
) {
    // Both colours are looked up through context.getColor at render time, and the one tint colours
    // the text as well.
    val bgColor = ColorProvider(Color(context.getColor(R.color.widget_background)))
    val iconTint = ColorProvider(Color(context.getColor(R.color.widget_icon_tint)))
    Row(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .background(bgColor)
            .cornerRadius(16.dp)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // defaultWeight lets this area take all the width left after the three 36dp buttons and
        // two 4dp spacers, and a tap anywhere in it opens MainActivity.
        Row(
            modifier = GlanceModifier
                .defaultWeight()
                .fillMaxHeight()
                .clickable(actionStartActivity<MainActivity>(actionParametersOf())),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                provider = ImageProvider(R.drawable.ic_widget_placeholder),
                contentDescription = null,
                modifier = GlanceModifier.size(40.dp)
            )
            Spacer(GlanceModifier.width(8.dp))
            // The inner defaultWeight gives the text column the width remaining after the 40dp
            // image and the 8dp spacer, so one-line text is cut off rather than pushing the
            // buttons aside.
            Column(
                modifier = GlanceModifier.defaultWeight()
            ) {
                // With a session, a blank title becomes a dash, so hasSession=true with title="  "
                // shows "—"; without a session a fixed prompt is shown whatever title is stored.
                Text(
                    text = if (hasSession) title.ifBlank { "—" } else "Нищо не свири",
                    style = TextStyle(
                        color = iconTint,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
                // Unlike the title, the artist is shown as-is, so an empty artist leaves this line
                // blank while a session is active.
                Text(
                    text = if (hasSession) artist else "Отвори приложението",
                    style = TextStyle(
                        color = iconTint,
                        fontSize = 12.sp
                    ),
                    maxLines = 1
                )
            }
        }
        Image(
            provider = ImageProvider(R.drawable.ic_widget_previous),
            contentDescription = "Предишна",
            modifier = GlanceModifier
                .size(36.dp)
                .clickable(actionRunCallback<PreviousActionCallback>(actionParametersOf()))
        )
        Spacer(GlanceModifier.width(4.dp))
        // The icon and its description follow isPlaying, but the same PlayPauseActionCallback is
        // attached in both states, so the icon alone doesn't decide what a tap does.
        Image(
            provider = ImageProvider(
                if (isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play
            ),
            contentDescription = if (isPlaying) "Пауза" else "Пусни",
            modifier = GlanceModifier
                .size(36.dp)
                .clickable(actionRunCallback<PlayPauseActionCallback>(actionParametersOf()))
        )
        Spacer(GlanceModifier.width(4.dp))
        // Tapping this button runs NextActionCallback, which skips to the next media item.
        Image(
            provider = ImageProvider(R.drawable.ic_widget_next),
            contentDescription = "Следваща",
            modifier = GlanceModifier
                .size(36.dp)
                .clickable(actionRunCallback<NextActionCallback>(actionParametersOf()))
        )
    }
}
