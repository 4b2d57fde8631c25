/*
 * Shows a settings list whose entries switch local flags. While the password or devices flag is
 * set, that sub-screen replaces the whole list through an early return, and its onClose clears the
 * flag to come back. Updates open as a dialog over the list instead. Log-out goes straight to the
 * player view-model.
 */
package com.gg.musicplayer.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.ui.player.PlayerViewModel
import com.gg.musicplayer.update.UpdateDialog

/** Account settings: change password, devices, updates and log-out. */
@Composable
fun SettingsScreen(pvm: PlayerViewModel, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    var showPassword by remember { mutableStateOf(false) }
    var showDevices by remember { mutableStateOf(false) }
    var showUpdates by remember { mutableStateOf(false) }

    if (showPassword) {
        // Built when the sub-screen opens, with the e-mail the player state holds at that moment.
        // It is held by remember, not by a ViewModelStore, so it is dropped once the flag clears.
        val vm = remember {
            ChangePasswordViewModel(AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()), pvm.state.value.userEmail)
        }
        ChangePasswordScreen(vm, onClose = { showPassword = false })
        return
    }
    if (showDevices) {
        // Reuses the player's repository; the screen is also given this device's id from the token
        // store.
        val vm = remember { DevicesViewModel(pvm.repository) }
        DevicesScreen(vm, NetworkModule.tokenStore().getOrCreateDeviceId(), onClose = { showDevices = false })
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(title = settingsTitle, navigationIcon = { IconButton(onClick = onClose, content = backIcon) })
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            ListItem(
                headlineContent = { Text("Смяна на паролата") },
                leadingContent = passwordIcon,
                modifier = Modifier.clickable { showPassword = true },
            )
            ListItem(
                headlineContent = { Text("Устройства") },
                leadingContent = deviceIcon,
                modifier = Modifier.clickable { showDevices = true },
            )
            ListItem(
                headlineContent = { Text("Обновления") },
                leadingContent = syncIcon,
                modifier = Modifier.clickable { showUpdates = true },
            )
            // Log-out is handed to the player view-model directly, with no confirmation step here.
            TextButton(onClick = pvm::logout, modifier = Modifier.padding(16.dp), content = logoutButtonContent)
        }
    }
    // Reached only when neither sub-screen is open, since both return before the Scaffold.
    if (showUpdates) UpdateDialog(onDismiss = { showUpdates = false })
}
