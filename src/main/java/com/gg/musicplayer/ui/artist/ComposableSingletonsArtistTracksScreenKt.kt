/*
 * Holds two composable lambdas as object properties, built once and reused: a back-arrow icon with
 * a content description, and a text label whose RowScope receiver fits row-scoped slots.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsArtistTracksScreenKt {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u041d\u0430\u0437\u0430\u0434")
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as row-scoped content, such as a
     * Material3 button's content parameter.
     */
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u043f\u0438\u0442\u0430\u0439 \u043f\u0430\u043a")
    }
}
