package com.gg.musicplayer.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs after installing an update (MY_PACKAGE_REPLACED) and, when Updater
 * reports the replacement as handled, shows a brief confirmation notification.
 */
class UpdateCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // The notification appears only when Updater reports the replacement as its own.
        if (!Updater.onPackageReplaced(context)) return
        val pm = context.packageManager
        val name = pm.getApplicationLabel(context.applicationInfo).toString()
        // versionName may be null, which leaves an empty version in the text.
        val version = pm.getPackageInfo(context.packageName, 0).versionName ?: ""
        UpdateNotifier.show(context, name, "Обновено до версия $version.", false)
    }
}
