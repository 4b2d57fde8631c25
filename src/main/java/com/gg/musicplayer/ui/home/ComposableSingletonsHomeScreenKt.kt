/*
 * Keeps four fixed composable lambdas, each showing one constant Text, as shared values that
 * screens pass in rather than building new lambdas.
 */
package com.gg.musicplayer.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsHomeScreenKt {
    internal val appTitle: @Composable () -> Unit = {
        Text("GG Music")
    }

    /**
     * The RowScope receiver lets these labels fill row-scoped content slots, such as a Button's.
     */
    internal val registerLabel: @Composable RowScope.() -> Unit = {
        Text("Регистрация")
    }

    internal val loginLabel: @Composable RowScope.() -> Unit = {
        Text("Вход")
    }

    internal val playAllLabel: @Composable RowScope.() -> Unit = {
        Text("Пускане на всички")
    }
}
