/*
 * Holds fixed composable lambdas for the devices screen: the top bar title and icons, the loading
 * and empty list items, menu entries, dialog button labels and a text field placeholder. Each one
 * is a val on an object, so it is built once and the same instance is reused wherever it is
 * passed. The receiver type shows which slot each one fits. Plain lambdas fit top bar, menu and
 * icon slots, LazyItemScope ones fit list items, and RowScope ones fit button content. None of
 * them keeps state, and colors are read from MaterialTheme each time they compose, so they follow
 * the current theme.
 */
package com.gg.musicplayer.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambda objects for [DevicesScreen].
 */
internal object ComposableSingletonsDevicesScreen {

    internal val devicesTitle: @Composable () -> Unit = {
        Text(
            text = "Моите устройства",
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Опресни",
        )
    }

    internal val deviceIcon: @Composable () -> Unit = {
        DeviceIcon(true)
    }

    internal val renameText: @Composable () -> Unit = {
        Text(text = "Преименувай")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services do not
     * announce it.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
    }

    /**
     * The box fills the row width and centers its content, so the spinner sits in the middle of
     * the list with 32dp of padding around it, not at the start edge.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // This spinner has no progress argument, so it spins indefinitely until the item is
            // removed.
            CircularProgressIndicator()
        }
    }

    /**
     * The onSurfaceVariant color gives this message a muted tone instead of the default text
     * color.
     */
    internal val emptyDevicesText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Няма други устройства. Влез в акаунта на друго устройство, за да се появи тук.",
            modifier = Modifier.padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val renameMenuText: @Composable () -> Unit = {
        Text(text = "Преименувай")
    }

    internal val renameMenuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
    }

    /**
     * The error color marks this entry as destructive, and the icon below uses the same tint to
     * match it.
     */
    internal val leaveDeviceText: @Composable () -> Unit = {
        Text(
            text = "Излез от това устройство",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val leaveDeviceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this lambda can
     * be passed straight to a button.
     */
    internal val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Изход",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Отказ")
    }

    internal val logoutMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
        )
    }

    internal val logoutMenuText: @Composable () -> Unit = {
        Text(
            text = "Изход от устройството",
        )
    }

    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "Опции",
        )
    }

    internal val placeholderText: @Composable () -> Unit = {
        Text(
            text = "напр. Телефон",
        )
    }

    /**
     * Like the other RowScope labels, this fits a button's content slot and sets no color, so it
     * uses the button's default content color.
     */
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Запази",
        )
    }

    internal val cancelDialogText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отказ",
        )
    }
}
