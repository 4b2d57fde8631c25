/*
 * Shows the user's devices and lets them rename a device or end another device's session remotely.
 * DevicesViewModel's state decides what the list shows: a spinner, an error, an empty note or the
 * device rows. The local device row is added above that in every case. A menu choice only stores a
 * target in local state; that opens a name prompt or a confirm dialog, whose confirm calls rename
 * or remoteLogout and then clears the target. Messages from the view model appear in a snackbar
 * and are cleared afterwards. Each DeviceRow keeps its own menu-open flag and gives its menu items
 * a close callback.
 */
package com.gg.musicplayer.ui.settings

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gg.musicplayer.data.network.DeviceInfo

/**
 * «Устройства» — host screen. Lists the user's devices.
 *
 *  • "Това устройство" — always shown, with a custom-name (rename) action.
 *  • The registry devices: rename for every row, and logout (a *remote*
 *    session kill) for every device other than the local one.
 *
 * Results of rename and logout are reported via Snackbar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(
    viewModel: DevicesViewModel,
    thisDeviceId: String,
    onClose: () -> Unit,
) {
    // The system back gesture goes to onClose, the same as the top-bar arrow, so both leave the
    // screen the same way.
    BackHandler(onBack = onClose)
    // collectAsState recomposes the screen on every emission of the view model's state, which
    // carries loading, error, devices and message.
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // Which action is in flight — drives its confirm/name dialog.
    var renameTarget by remember { mutableStateOf<DeviceInfo?>(null) }
    // The whole DeviceInfo is kept, not just its id, so the confirm dialog can show its name from
    // the object captured when the menu item was tapped.
    var logoutTarget by remember { mutableStateOf<DeviceInfo?>(null) }
    // The top "Това устройство" row has no DeviceInfo behind it, so its rename is tracked by this
    // flag and sent under thisDeviceId.
    var renameSelf by remember { mutableStateOf(false) }

    // Keyed on the message, so the effect restarts when the text changes. showSnackbar suspends
    // until the snackbar is dismissed or times out, so clearMessage runs only after it was shown.
    // If a new message arrives first, this run is cancelled and the new one takes over.
    LaunchedEffect(state.message) {
        state.message?.let { msg ->
            snackbar.showSnackbar(msg)
            viewModel.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Устройства") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } },
                actions = { IconButton(onClick = viewModel::refresh) { Icon(Icons.Filled.Refresh, "Обнови") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize()) {
                // This item comes before the when below, so the local row is listed in the
                // loading, error and empty states too.
                item {
                    // Local device — always listed, never killable here.
                    DeviceRow(
                        icon = { DeviceIcon(phone = true) },
                        title = Build.MODEL ?: "Това устройство",
                        subtitle = "това устройство",
                        online = true,
                        menu = { close ->
                            DropdownMenuItem(
                                text = { Text("Редактирай име") },
                                onClick = {
                                    close()
                                    renameSelf = true
                                },
                                leadingIcon = { Icon(Icons.Filled.Edit, null) },
                            )
                        },
                    )
                    HorizontalDivider()
                }
                when {
                    // Branch order sets priority: loading hides both error and list, and error
                    // hides any devices. For example, loading=true with an error set shows only
                    // the spinner.
                    state.loading -> item { Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                    state.error != null -> item { Text(state.error!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(24.dp)) }
                    // The empty note appears only when loading is false and error is null.
                    state.devices.isEmpty() -> item { Text("Няма регистрирани други устройства.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(24.dp)) }
                    else -> items(state.devices, key = { it.deviceId }) { device ->
                        val isLocal = device.deviceId == thisDeviceId
                        // The local device also appears in this registry list
                        // by its real deviceId; logout is not offered for it.
                        DeviceRow(
                            icon = { DeviceIcon(phone = device.name?.contains("Android", ignoreCase = true) == true) },
                            title = device.customName?.takeIf { it.isNotBlank() } ?: device.name ?: "Устройство",
                            subtitle = if (isLocal) device.userDisplayName ?: device.guid else device.userDisplayName ?: device.guid,
                            online = false,
                            menu = { close ->
                                if (isLocal) {
                                    // A registry entry whose deviceId equals thisDeviceId gets
                                    // only rename, which goes through renameTarget with its
                                    // registry deviceId.
                                    DropdownMenuItem(
                                        text = { Text("Редактирай име") },
                                        onClick = {
                                            close()
                                            renameTarget = device
                                        },
                                        leadingIcon = { Icon(Icons.Filled.Edit, null) },
                                    )
                                } else {
                                    // Every other device gets rename plus logout, and both go
                                    // through the dialogs rather than acting at once.
                                    DropdownMenuItem(
                                        text = { Text("Редактирай име") },
                                        onClick = {
                                            close()
                                            renameTarget = device
                                        },
                                        leadingIcon = { Icon(Icons.Filled.Edit, null) },
                                    )
                                    // Tapping logout only stores logoutTarget; remoteLogout is
                                    // called only from the confirm button of the AlertDialog
                                    // further down.
                                    DropdownMenuItem(
                                        text = { Text("Отключи") },
                                        onClick = {
                                            close()
                                            logoutTarget = device
                                        },
                                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // ── Rename ────────────────────────────────────────────────────────────
    renameTarget?.let { device ->
        NamePromptDialog(
            title = "Име на устройството",
            initialValue = device.customName ?: "",
            onDismiss = { renameTarget = null },
            onConfirm = { label ->
                viewModel.rename(device.deviceId, label)
                renameTarget = null
            },
        )
    }
    // Starts with an empty field because the top row has no DeviceInfo whose customName could
    // prefill it. The label is passed to rename exactly as typed.
    if (renameSelf) {
        NamePromptDialog(
            title = "Име на това устройство",
            initialValue = "",
            onDismiss = { renameSelf = false },
            onConfirm = { label ->
                viewModel.rename(thisDeviceId, label)
                renameSelf = false
            },
        )
    }

    // ── Logout ────────────────────────────────────────────────────────────
    logoutTarget?.let { device ->
        val deviceName = device.customName?.takeIf { it.isNotBlank() } ?: device.name ?: "Устройство"
        // deviceName uses the same fallback as the row title: a non-blank customName, else name,
        // else a generic word. For example, customName "  " with name "Pixel" gives "Pixel".
        // Dismissing by outside tap, back or Отказ clears the target without calling the view
        // model.
        AlertDialog(
            onDismissRequest = { logoutTarget = null },
            icon = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
            title = { Text("Отключи устройството?") },
            text = { Text("Сесията на „$deviceName“ ще бъде прекратена. То ще трябва да влезе отново.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.remoteLogout(device.deviceId)
                    logoutTarget = null
                }) { Text("Отключи") }
            },
            dismissButton = { TextButton(onClick = { logoutTarget = null }) { Text("Отказ") } },
        )
    }
}

/** Single-line text prompt used for both Rename actions. */
@Composable
private fun NamePromptDialog(
    title: String,
    initialValue: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without keys, so the typed text survives recompositions. The dialog leaves
    // composition when its target is cleared, so opening it again starts from initialValue.
    var text by remember { mutableStateOf(initialValue) }
    // OK hands the raw text to onConfirm with no trimming or empty check; closing the dialog never
    // calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text("ОК") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отказ") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("Въведи име…") },
            )
        },
    )
}

/**
 * Draws a 40dp rounded square holding a smartphone icon when phone is true and a computer icon
 * otherwise. It is internal, so other files in the module can use it.
 */
@Composable
internal fun DeviceIcon(phone: Boolean) {
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) { Icon(if (phone) Icons.Filled.Smartphone else Icons.Filled.Computer, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/**
 * Lays out icon, title, subtitle and an overflow menu in one row. Callers supply the menu items
 * and receive a close callback to call before starting their own action.
 */
@Composable
private fun DeviceRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    online: Boolean,
    menu: @Composable (close: () -> Unit) -> Unit,
) {
    // Each row keeps its own flag; items keyed by deviceId keep that state tied to the same device
    // when the list changes.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so the menu button stays at the
        // right edge and long titles ellipsize instead of pushing it out.
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // online only changes the subtitle colour: primary when true, which here only the top
            // local row passes, and onSurfaceVariant otherwise.
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = if (online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The Box anchors the DropdownMenu to the button, and the lambda passed to menu sets
        // menuOpen back to false.
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, "Още") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) { menu { menuOpen = false } }
        }
    }
}
