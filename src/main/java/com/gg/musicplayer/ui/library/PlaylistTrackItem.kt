/*
 * Renders one playlist track as a clickable row with a thumbnail, a title and an artist inside a
 * lazy list. A PlaylistTrackItem holds the track list and the selection callback, and invoking it
 * with an index draws that track's row. TrackListItem wraps one track in a one-element list and
 * draws it at index 0.
 */
package com.gg.musicplayer.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.gg.musicplayer.data.model.Track
import com.gg.musicplayer.ui.common.TrackThumbnail

/** LazyList item for tracks inside a playlist; memoizes click by track & callback. */
internal class PlaylistTrackItem(
    private val items: List<Track>,
    private val onTrackSelected: (Track) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val track = items[index]
        // The click lambda is remembered by track and callback, so recompositions reuse one
        // handler instance until either changes.
        val onClick = remember(track, onTrackSelected) { { onTrackSelected(track) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TrackThumbnail(track.id, track.artwork)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the thumbnail and spacer, so
            // long text ellipsizes instead of widening the row.
            Column(Modifier.weight(1f)) {
                // The title falls back to fullTitle, then to a fixed placeholder when both are
                // null.
                Text(
                    track.title ?: track.fullTitle ?: "Без заглавия",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                // A null artist still renders a Text holding an empty string, not nothing.
                Text(
                    track.artist ?: "",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** One row of [PlaylistTrackItem] for a single track. */
@Composable
internal fun LazyItemScope.TrackListItem(track: Track, onTrackSelected: (Track) -> Unit) =
    PlaylistTrackItem(listOf(track), onTrackSelected)(this, 0)
