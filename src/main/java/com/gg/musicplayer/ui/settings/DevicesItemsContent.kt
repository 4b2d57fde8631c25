/*
 * Renders one row of a lazy device list for a given index. It reads the DeviceInfo at that index
 * and shows its name and an online/OS subtitle. Its menu actions first close the menu, then store
 * the chosen device in renameTarget or logoutTarget for the caller to handle.
 */
package com.gg.musicplayer.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.gg.musicplayer.data.network.DeviceInfo

private class DevicesItemsContent(
    private val items: List<DeviceInfo>,
    private val thisDeviceId: String,
    private val renameTarget: MutableState<DeviceInfo?>,
    private val logoutTarget: MutableState<DeviceInfo?>
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val d = items[index]
            // A device counts as mobile when its OS string contains Android or iOS, ignoring case;
            // a null os gives false.
            val isMobile = d.os?.contains("Android", true) == true || d.os?.contains("iOS", true) == true
            // The title prefers a non-blank customName, then name, then fixed fallback text;
            // customName " " with a null name shows the fallback.
            DeviceRow(
                leading = { DeviceIcon(isMobile) },
                title = d.customName?.takeIf { it.isNotBlank() } ?: d.name ?: "Устройство",
                subtitle = buildString {
                    append(if (d.online) "онлайн" else "офлайн")
                    // A null os leaves the subtitle as the online status alone.
                    d.os?.let { append(" · $it") }
                },
                online = d.online,
            ) { close ->
                DropdownMenuItem(text = { Text("Переименовать") }, leadingIcon = { Icon(Icons.Default.Edit, null) }, onClick = { close(); renameTarget.value = d })
                // The current device cannot log itself out from this list.
                if (d.deviceId != thisDeviceId) {
                    DropdownMenuItem(text = { Text("Выйти") }, leadingIcon = { Icon(Icons.Default.Logout, null) }, onClick = { close(); logoutTarget.value = d })
                }
            }
    }
}
