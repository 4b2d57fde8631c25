/*
 * Holds the search screen's fixed pieces of UI as single shared lambda instances that callers
 * reuse. Six are wrapped with composableLambdaInstance under distinct integer keys and typed as
 * Function2<Composer, Int, Unit>, for slots that take no scope. The other five are plain
 * composable lambdas whose one scope parameter, RowScope or LazyItemScope, goes unused. None
 * capture state, so the object holds nothing mutable and its fields can be read in any order.
 * Colors and typography are read from MaterialTheme when each lambda runs, so they follow the
 * caller's theme.
 */
package com.gg.musicplayer.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, non-capturing composable lambdas used by the search screen.
 */
object `ComposableSingletons$SearchScreenKt` {

    /**
     * The number passed here is the lambda's key. Keep every key in this object unique. The false
     * flag skips recomposition tracking, which fits because the body captures nothing.
     */
    internal val searchPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -620325596,
        false,
        @Composable {
            // Only the text is set, so its style and color come from whatever slot hosts this
            // lambda.
            Text(text = "Търси по заглавие, изпълнител...")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * It uses the same Close icon as removeRecentIcon. The content description, which
     * accessibility services announce, and the tint are what set the two apart.
     */
    internal val clearIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1231241119,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Изчисти",
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal val voiceSearchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1469728872,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "Гласово търсене",
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1202045341,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Назад",
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope argument is ignored. A (RowScope) -> Unit value can still be passed where a
     * RowScope.() -> Unit content slot is expected. The icon has no content description, so the
     * text label after it carries the meaning.
     */
    internal val searchYoutubeButton: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // An 8dp gap follows the 18dp icon and separates it from the label.
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Търси в YouTube")
        }

    /**
     * The 16dp horizontal padding matches the 16dp start and end padding of youtubeResultsHeader,
     * so the spinner row and the header line up.
     */
    internal val youtubeLoadingRow: @Composable (LazyItemScope) -> Unit =
        @Composable { _: LazyItemScope ->
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No progress value is passed, so the indicator spins indeterminately. It is kept
                // at 20dp with a 2dp stroke to sit beside one line of text.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = "Търсене в YouTube…",
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }

    /**
     * It renders only a label, sized and colored by the containing row slot.
     */
    internal val tryAgainLabel: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
            Text(text = "Опитай пак")
        }

    /**
     * The padding is uneven vertically, 8dp above and 4dp below, so the header sits closer to the
     * results beneath it.
     */
    internal val youtubeResultsHeader: @Composable (LazyItemScope) -> Unit =
        @Composable { _: LazyItemScope ->
            Text(
                text = "Не е в библиотеката — резултати от YouTube",
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 8.dp,
                    end = 16.dp,
                    bottom = 4.dp,
                ),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleSmall,
            )
        }

    internal val convertAndPlayLabel: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
            Text(text = "Конвертирай и пусни")
        }

    internal val openInYoutubeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1971163450,
        false,
        @Composable {
            // The AutoMirrored variant flips horizontally in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = "Отвори в YouTube",
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal val removeRecentIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -390834390,
        false,
        @Composable {
            // The onBackground color at alpha 0.5 makes the icon muted. copy returns a new Color
            // and leaves the theme color unchanged.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Премахни от скорошните",
                tint = MaterialTheme.colorScheme.onBackground
                    .copy(alpha = 0.5f),
            )
        }
    ) as Function2<Composer, Int, Unit>
}
