/*
 * Gathers fixed composable lambdas as object properties, so each is built once and the same
 * instance can be passed again on every recomposition. They include text labels, a 16dp close
 * icon, a search placeholder text and an add-button row of icon, spacer and text. Lambdas with a
 * RowScope receiver fit row-scoped slots such as button content, while the receiverless ones fit
 * slots typed as plain composable functions.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsTrackArtistsDialogKt {
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043f\u0430\u0437\u0438")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u0430\u0437")
    }

    /**
     * The explicit 16dp size keeps the icon small, and the content description gives it an
     * accessible label even though it shows no text.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "\u041c\u0430\u0445\u043d\u0438", Modifier.size(16.dp))
    }

    internal val searchHint: @Composable () -> Unit = {
        Text("\u0422\u044a\u0440\u0441\u0438 \u043f\u043e \u0438\u043c\u0435 \u0438\u043b\u0438 \u043f\u0441\u0435\u0432\u0434\u043e\u043d\u0438\u043c")
    }

    /**
     * Lays out icon, a 4dp gap and text in the row; the icon's null description leaves the text as
     * its only spoken label.
     */
    internal val addArtistButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
        Spacer(Modifier.size(4.dp))
        Text("\u041d\u043e\u0432 \u0438\u0437\u043f\u044a\u043b\u043d\u0438\u0442\u0435\u043b\u2026")
    }

    internal val createLabel: @Composable RowScope.() -> Unit = {
        Text("\u0421\u044a\u0437\u0434\u0430\u0439")
    }

    /**
     * Shows the same string as cancelLabel but is a separate lambda instance.
     */
    internal val cancelLabelAlt: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u0430\u0437")
    }

    /**
     * The remaining properties take no receiver, so they fit slots typed as a plain composable
     * function.
     */
    internal val newArtistLabel: @Composable () -> Unit = {
        Text("\u041d\u043e\u0432 \u0438\u0437\u043f\u044a\u043b\u043d\u0438\u0442\u0435\u043b")
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text("\u0418\u043c\u0435")
    }

    internal val aliasLabel: @Composable () -> Unit = {
        Text("\u041f\u0441\u0435\u0432\u0434\u043e\u043d\u0438\u043c (\u043f\u043e \u0436\u0435\u043b\u0430\u043d\u0438\u0435)")
    }

    internal val genreLabel: @Composable () -> Unit = {
        Text("\u0416\u0430\u043d\u0440 (\u043f\u043e \u0436\u0435\u043b\u0430\u043d\u0438\u0435)")
    }
}
