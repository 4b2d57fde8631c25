package com.gg.musicplayer.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button and title contents for the update screen.
 */
object `ComposableSingletons$UpdateUiKt` {
    /**
     * Held as object properties so each content lambda is built once and reused instead of being
     * recreated.
     */
    internal val `lambda$1315520312`: @Composable RowScope.() -> Unit = {
        Text("Разреши")
    }

    internal val `lambda$1366132161`: @Composable RowScope.() -> Unit = {
        Text("Обнови сега")
    }

    internal val `lambda$1128139765`: @Composable RowScope.() -> Unit = {
        Text("Обнови сега")
    }

    internal val `lambda$1863393502`: @Composable RowScope.() -> Unit = {
        Text("Разреши")
    }

    internal val `lambda$2063221913`: @Composable RowScope.() -> Unit = {
        Text("Провери сега")
    }

    internal val `lambda$1005978111`: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    /**
     * Has no RowScope receiver, unlike the button contents, so it fits a plain title slot.
     */
    internal val `lambda$-1452576124`: @Composable () -> Unit = {
        Text("Обновления")
    }
}
