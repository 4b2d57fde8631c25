/*
 * Renders one selectable artist row for a lazy list, taking the artist at the given index from
 * items and toggling its membership in the shared selected list. Because it is an extension invoke
 * on LazyItemScope, it can only be called from inside a lazy list item. Both the row click and the
 * checkbox change the same SnapshotStateList, so any change recomposes every row that reads it.
 * Membership is matched by id, not by object equality.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.gg.musicplayer.data.network.ArtistDto

class TrackArtistItemContent(
    private val items: List<ArtistDto>,
    private val selected: SnapshotStateList<ArtistDto>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val dto = items[index]
        // Tapping the row toggles the artist's selection
        val onClick: () -> Unit = remember(dto) {
            {
                // Keyed on dto, so the lambda is rebuilt when this slot shows another artist.
                // removeAll drops every entry with this id, not just one.
                if (selected.any { it.id == dto.id }) {
                    selected.removeAll { it.id == dto.id }
                } else {
                    selected.add(dto)
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading selected here makes this row recompose whenever the list changes.
            val checked = selected.any { it.id == dto.id }
            val onCheckedChange: (Boolean) -> Unit = remember(dto) {
                { isChecked ->
                    if (isChecked) {
                        selected.add(dto)
                    } else {
                        selected.removeAll { it.id == dto.id }
                    }
                }
            }
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
            )
            // weight(1f) gives the text the width left after the checkbox, so long names end in an
            // ellipsis instead of pushing it off.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = dto.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val aliasName = dto.aliasName.takeUnless { it.isNullOrBlank() }
                val genre = dto.genre.takeUnless { it.isNullOrBlank() }
                val songCount = "${dto.songs} песни"
                // Blank parts are dropped before joining: a null aliasName, genre "Rock" and 12
                // songs give "Rock · 12 песни".
                val text = listOfNotNull(aliasName, genre, songCount).joinToString(" · ")
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
