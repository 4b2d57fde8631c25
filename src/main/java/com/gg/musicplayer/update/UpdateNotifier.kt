/*
 * Posts the single self-update notification. Tapping it opens the app's launcher activity, and
 * that intent carries ACTION_INSTALL when install is requested. show does nothing when
 * POST_NOTIFICATIONS is not granted on Android 13+ or when there is no launch intent. It recreates
 * the channel before every post and always reuses one ID, so a later call replaces the earlier
 * notification.
 */
package com.gg.musicplayer.update

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Нотификация при намерена нова версия. Отвори я → потвърди инсталацията. */
object UpdateNotifier {

    private const val CHANNEL_ID = "self_update"
    /**
     * Serves as both the notification ID and the PendingIntent request code.
     */
    private const val NOTIFICATION_ID = 24_095
    const val ACTION_INSTALL = "self_update.action.INSTALL"

    fun ensureChannel(context: Context) {
        val channel = NotificationChannelCompat.Builder(
            CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT,
        )
            .setName("Обновления")
            .setDescription("Нова версия на приложението")
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    fun show(context: Context, title: String, text: String, install: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // Към главната активност през launcher intent — без да знаем класа й.
        val intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName) ?: return
        // The changed action lets the receiving activity tell an install tap apart from a plain
        // open.
        if (install) intent.action = ACTION_INSTALL
        intent.addFlags(
            android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        val pi = PendingIntent.getActivity(
            context, NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Reads the icon stored under "icon" in Updater's prefs. A value of 0 means unset and
        // falls back to the app's own icon.
        val smallIcon = Updater.prefs(context).getInt("icon", 0).takeIf { it != 0 }
            ?: context.applicationInfo.icon
        // Creating an existing channel again leaves the user's settings for it in place, so it can
        // run on every show.
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
