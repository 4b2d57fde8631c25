/*
 * Compose UI for the in-app updater: a banner and a dialog that both observe Updater.state and
 * draw according to which UpdateState variant it holds. Buttons either launch suspend calls to
 * Updater.installNow or Updater.check on a coroutine scope tied to the composable, or open the
 * system screen that lets this package install apps. The dialog also collects the auto-update and
 * last-check flows and shows the installed version read from the package manager. Callers pass
 * nothing but a modifier or a dismiss callback; all state comes from Updater.
 */
package com.gg.musicplayer.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Shared formatter with day.month.year and 24-hour time, used only for the last-check timestamp
 * after it is converted to the device's default time zone.
 */
private val dateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * Лента, която се показва само когато нова версия е готова за инсталиране
 * или чака разрешение за инсталиране.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The scope is cancelled when the banner leaves the composition, and a job launched from its
    // button is cancelled with it.
    val scope = rememberCoroutineScope()
    val state by Updater.state.collectAsState()
    // Only Ready and NeedsPermission produce a banner; any other state returns before the Card is
    // emitted, so the banner takes no space at all, for example while Downloading or after
    // UpToDate.
    val (info, needsPermission) = when (val s = state) {
        is UpdateState.Ready -> s.info to false
        is UpdateState.NeedsPermission -> s.info to true
        else -> return
    }
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                "Налична е версия ${info.versionName}",
                fontWeight = FontWeight.Bold
            )
            // A null or whitespace-only changelog is treated as absent rather than drawing an
            // empty line.
            if (!info.changelog.isNullOrBlank()) {
                Text(
                    info.changelog,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (needsPermission) {
                Text(
                    "Разрешете инсталирането от това приложение — след това обновленията ще стават сами.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Only opens the settings screen; the banner switches to the install button only
                // once Updater.state moves from NeedsPermission to Ready.
                Button(onClick = { openInstallPermission(context) }) {
                    Text("Разреши")
                }
            } else {
                Button(onClick = { scope.launch { Updater.installNow(context) } }) {
                    Text("Обнови сега")
                }
            }
        }
    }
}

/** Диалогът за проверка/обяснение/обновяване. */
@Composable
fun UpdateDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by Updater.state.collectAsState()
    val auto by Updater.autoUpdate.collectAsState()
    val lastCheck by Updater.lastCheck.collectAsState()
    // Computed once while the dialog stays in composition, from this app's own package info,
    // giving text such as "2.3 (23)" from the version name and the long version code.
    val installed = remember {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        "${pi.versionName} (${PackageInfoCompat.getLongVersionCode(pi)})"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (state) {
                is UpdateState.Ready ->
                    TextButton(onClick = { scope.launch { Updater.installNow(context) } }) {
                        Text("Обнови сега")
                    }
                is UpdateState.NeedsPermission ->
                    TextButton(onClick = { openInstallPermission(context) }) {
                        Text("Разреши")
                    }
                // While a check, download or install is in progress the confirm slot stays empty,
                // so no second check or install can be started from the dialog.
                UpdateState.Checking, is UpdateState.Downloading, is UpdateState.Installing -> { }
                else -> if (Updater.enabled) {
                    TextButton(onClick = { scope.launch { Updater.check(context) } }) {
                        Text("Провери сега")
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Затвори")
            }
        },
        title = {
            Text("Обновления")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Версия $installed")

                if (!Updater.enabled) {
                    Text(
                        "Обновленията са изключени в тази компилация.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Leaving the Column early skips the last-check line, the status text and the
                    // footer, so a build with updates off shows only the version and this note.
                    return@Column
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Автоматично обновяване",
                            modifier = Modifier.weight(1f)
                        )
                        // The switch shows the collected autoUpdate value, so it flips only after
                        // setAutoUpdate makes that flow emit the new setting.
                        Switch(
                            checked = auto,
                            onCheckedChange = { Updater.setAutoUpdate(context, it) }
                        )
                    }
                }

                // Zero means no check has been recorded; any other value is read as epoch
                // milliseconds.
                if (lastCheck > 0L) {
                    Text(
                        "Последна проверка: ${
                            dateTime.format(
                                Instant.ofEpochMilli(lastCheck).atZone(ZoneId.systemDefault())
                            )
                        }",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Each UpdateState variant has its own branch; Idle deliberately shows nothing.
                when (val s = state) {
                    UpdateState.Idle -> { }
                    UpdateState.Checking -> Text("Проверява се…")
                    UpdateState.UpToDate -> Text("Имате последната версия.")
                    is UpdateState.Downloading -> {
                        Text("Изтегля се версия ${s.info.versionName}…")
                        // A null percent draws an indeterminate bar; otherwise 0 to 100 is scaled
                        // to the 0 to 1 range the indicator expects, so 45 becomes 0.45.
                        val p = s.percent
                        if (p != null) {
                            LinearProgressIndicator(
                                progress = { p / 100f },
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                    is UpdateState.Ready ->
                        Text("Версия ${s.info.versionName} е изтеглена.")
                    is UpdateState.NeedsPermission ->
                        Text(
                            "Версия ${s.info.versionName} е изтеглена, но инсталирането не е разрешено."
                        )
                    is UpdateState.Installing ->
                        Text("Инсталира се версия ${s.info.versionName}…")
                    is UpdateState.Failed ->
                        Text(s.message, color = MaterialTheme.colorScheme.error)
                }

                // Shown in every enabled state, below the status line.
                Text(
                    "Проверява при отваряне на приложението; новата версия се инсталира сама, щом излезете от него. " +
                            "Първия път Android може да поиска потвърждение.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * Opens the per-app "install unknown apps" settings page for this package, where the user can
 * grant the permission that NeedsPermission reports.
 */
private fun openInstallPermission(context: Context) {
    // The package URI selects this app's entry instead of the general list of apps.
    val intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // FLAG_ACTIVITY_NEW_TASK is added so the screen can be started even when the context is not an
    // Activity.
    context.startActivity(intent)
}
