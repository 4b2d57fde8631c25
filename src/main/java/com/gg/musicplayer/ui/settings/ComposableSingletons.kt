/*
 * Wraps the settings screen's fixed title, icons and logout button content in private composables,
 * then exposes each one through an internal lambda value. Callers can pass these values straight
 * into composable slot parameters. Each top-level lambda is created once, so every use shares the
 * same instance.
 */
package com.gg.musicplayer.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MusicVideo
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// region Composables
@Composable
private fun DeviceSettingsIcon() {
    // A null contentDescription marks the icon as decorative, so screen readers skip it; every
    // icon here except the back arrow does this.
    Icon(Icons.Filled.Devices, null)
}

@Composable
private fun DownloadQualityIcon() {
    Icon(Icons.Filled.MusicVideo, null)
}

@Composable
private fun MusicQualityIcon() {
    Icon(Icons.Filled.GraphicEq, null)
}

@Composable
private fun SettingsBackArrowIcon() {
    // AutoMirrored flips the arrow in right-to-left layouts, and the description lets screen
    // readers announce the back action.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}

@Composable
private fun SettingsLogoutButtonContent() {
    Icon(Icons.AutoMirrored.Filled.Logout, null)
    // These three children sit side by side only because the caller invokes this inside a Row-like
    // scope.
    Spacer(Modifier.width(8.dp))
    Text("Изход от акаунта")
}

@Composable
private fun SettingsTitleText() {
    Text("Настройки")
}

@Composable
private fun SyncSettingsIcon() {
    Icon(Icons.Filled.SystemUpdate, null)
}

@Composable
private fun PasswordIcon() {
    Icon(Icons.Filled.Password, null)
}

@Composable
private fun BatteryIcon() {
    Icon(Icons.Filled.BatteryStd, null)
}
// endregion

internal val settingsTitle = @Composable { SettingsTitleText() }
internal val backIcon = @Composable { SettingsBackArrowIcon() }
internal val passwordIcon = @Composable { PasswordIcon() }
internal val deviceIcon = @Composable { DeviceSettingsIcon() }
internal val downloadIcon = @Composable { DownloadQualityIcon() }
internal val qualityIcon = @Composable { MusicQualityIcon() }
internal val batteryIcon = @Composable { BatteryIcon() }
internal val syncIcon = @Composable { SyncSettingsIcon() }

// Content of the logout TextButton, which runs in a RowScope
internal val logoutButtonContent: @Composable RowScope.() -> Unit = { SettingsLogoutButtonContent() }
