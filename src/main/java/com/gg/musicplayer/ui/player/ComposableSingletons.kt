/*
 * Supplies fixed slot contents for a player screen as parameterless property lambdas, each
 * rendering one Material icon, text label or sheet handle with hard-coded Bulgarian strings and no
 * state of its own.
 */
package com.gg.musicplayer.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless composable lambdas used by [NowPlayingScreen]. Each one is created
 * once and shared, so recomposition can compare them by reference.
 */
internal object ComposableSingletons {
    /**
     * Wraps the Material 3 default bottom-sheet handle so it can be passed wherever a sheet takes
     * a drag-handle slot lambda.
     */
    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val collapseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Свий")
    }

    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "Още")
    }

    internal val continueOnOtherDeviceText: @Composable () -> Unit = {
        Text("Продължи на друго устройство")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * instead of announcing a label.
     */
    internal val castIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Cast, contentDescription = null)
    }

    internal val syncWithActiveDeviceText: @Composable () -> Unit = {
        Text("Синхронизирай с активното устройство")
    }

    /**
     * Decorative in the same way as the cast icon: with a null description, screen readers
     * announce nothing for it.
     */
    internal val syncIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Sync, contentDescription = null)
    }

    internal val clearQueueText: @Composable () -> Unit = {
        Text("Изчисти опашката")
    }

    internal val playerSettingsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Tune, contentDescription = "Настройки на плейъра")
    }

    /**
     * Sized to 32.dp, larger than the 24.dp Material icon default; its content description is what
     * screen readers announce for the control.
     */
    internal val skipPreviousIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.SkipPrevious,
            contentDescription = "Предишна",
            modifier = Modifier.size(32.dp),
        )
    }

    /**
     * Uses the same 32.dp size as the previous-track icon, so both skip icons render at equal
     * size.
     */
    internal val skipNextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.SkipNext,
            contentDescription = "Следваща",
            modifier = Modifier.size(32.dp),
        )
    }
}
