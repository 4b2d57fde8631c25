package com.gg.musicplayer.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is held once in this object, so the same instance is reused on every
 * recomposition.
 */
object ComposableSingletonsHomeScreenKt {
    internal val lambda_2031627027: @Composable () -> Unit = {
        Text("GG Music")
    }

    internal val lambda_157046176: @Composable RowScope.() -> Unit = {
        Text("Регистрация")
    }

    internal val lambda_443782487: @Composable RowScope.() -> Unit = {
        Text("Вход")
    }

    internal val lambda_1941011152: @Composable RowScope.() -> Unit = {
        Text("Пускане на всички")
    }
}
