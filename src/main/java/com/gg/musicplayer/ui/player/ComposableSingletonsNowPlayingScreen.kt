/*
 * Holds fixed pieces of the now-playing screen UI as composable lambdas in top-level internal
 * values, so callers can pass the same instances as slot content rather than building new lambdas
 * on each recomposition. Each lambda takes no input and draws one Material icon, one text label,
 * or the default drag handle.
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
 * Delegates to the Material 3 default handle, so its size and colour follow BottomSheetDefaults
 * rather than anything set here.
 */
internal val dragHandle: @Composable () -> Unit = @Composable { BottomSheetDefaults.DragHandle() }

internal val collapseIcon: @Composable () -> Unit = @Composable { Icon(
    imageVector = Icons.Filled.KeyboardArrowDown,
    contentDescription = "Свий",
) }

internal val moreIcon: @Composable () -> Unit = @Composable { Icon(
    Icons.Filled.MoreVert,
    contentDescription = "Още"
) }

internal val continueOnOtherDeviceText: @Composable () -> Unit = @Composable {
            Text(
                text = "Продължи на друго устройство"
            )
        }

/**
 * A null content description makes accessibility services treat this icon as decorative, so any
 * spoken label must come from the content around it.
 */
internal val castIcon: @Composable () -> Unit = @Composable { Icon(
    Icons.Filled.Cast, contentDescription = null
) }

internal val syncWithActiveDeviceText: @Composable () -> Unit = @Composable {
            Text(
                "Синхронизирай с активното устройство"
            )
        }

/**
 * Like castIcon, this icon has no description of its own.
 */
internal val syncIcon: @Composable () -> Unit = @Composable { Icon(
    Icons.Filled.Sync, contentDescription = null
) }

internal val clearQueueText: @Composable () -> Unit = @Composable { Text("Изчисти опашката") }

internal val playerSettingsIcon: @Composable () -> Unit = @Composable {
                        Icon(
                            Icons.Filled.Tune,
                            contentDescription = "Настройки на плеъра"
                        )
                    }

/**
 * 32.dp overrides the Icon default size; skipNextIcon uses the same value so both skip controls
 * render at equal size.
 */
internal val skipPreviousIcon: @Composable () -> Unit = @Composable {
                Icon(
                    Icons.Filled.SkipPrevious,
                    contentDescription = "Предишна",
                    modifier = Modifier.size(32.dp),
                )
            }

internal val skipNextIcon: @Composable () -> Unit = @Composable {
                Icon(
                    Icons.Filled.SkipNext,
                    contentDescription = "Следваща",
                    modifier = Modifier.size(32.dp),
                )
            }
