/*
 * Draws one recent-search row from items by index: a history icon, the term on one line, and a
 * trailing remove button. Tapping anywhere on the row sends the term to onItemClick, while the
 * button sends it to onItemRemove, so both callbacks get the same string from separate click
 * targets. items must contain the index, or the lookup throws.
 */
package com.gg.musicplayer.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class RecentSearchesItem(
    private val items: List<String>,
    private val onItemClick: (String) -> Unit,
    private val onItemRemove: (String) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The term is read once and captured by both click lambdas, so each acts on this row's own
        // string.
        val term = items[index]

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = { onItemClick(term) },
                    ).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description; it is tinted onBackground
            // at 0.6 alpha so it sits behind the text.
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground.copy(0.6f),
            )
            Spacer(Modifier.width(12.dp))

            // Weight 1f gives the text the width left after the icon, spacer and button, and a
            // long term is cut to one line with an ellipsis.
            Text(
                text = term,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            IconButton(
                onClick = { onItemRemove(term) },
                content = `ComposableSingletons$SearchScreenKt`.removeRecentIcon.composable,
            )
        }
    }
}
