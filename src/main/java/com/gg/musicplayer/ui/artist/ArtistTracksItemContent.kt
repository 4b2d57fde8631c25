/*
 * Renders the track row at a given index of a lazy list of artist search results. It marks the row
 * as current when its id matches currentTrackId, disables play while playInFlight is true, and
 * passes a remembered callback that calls onPlay with the artist id and track id. The composer's
 * changed flags decide whether the row is recomposed or skipped.
 */
package com.gg.musicplayer.ui.artist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.gg.musicplayer.data.model.SearchResult
import com.gg.musicplayer.data.network.ArtistDto

class ArtistTracksItemContent(
    private val items: List<Any?>,
    private val currentTrackId: Int?,
    private val playInFlight: Boolean,
    private val onPlay: (artistId: Int, trackId: Int) -> Unit,
    private val artist: ArtistDto,
) : Function4<LazyItemScope, @ParameterName(name = "index") Int, Composer, @ParameterName(name = "changed") Int, Unit> {
    override fun invoke(scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // The first argument is false only when changed masked with 147 equals 146. For example,
        // changed 0 on entry with scope and index unchanged becomes 18, which keeps it true.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws ClassCastException if the element at index is not a SearchResult.
            val item = items.get(index) as SearchResult
            composer.startReplaceGroup(175424573)
            sourceInformation(composer, "CN(track)*174@7853L31,170@7619L295:ArtistTracksScreen.kt#4kcrjs")
            // A null currentTrackId never matches, so no row is current.
            val isCurrentTrack = item.id == currentTrackId
            val isPlayEnabled = !playInFlight
            sourceInformationMarkerStart(composer, 975497406, "CC(remember):ArtistTracksScreen.kt#9igjgp")
            // The non-short-circuit or runs all three checks on every pass, so each records its
            // current value.
            val invalid = composer.changed(onPlay) or composer.changed(artist) or composer.changed(item)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Companion.Empty) {
                val value: () -> Unit = { onPlay(artist.id, item.id) }
                composer.updateRememberedValue(value)
                rememberedValue = value
            }
            sourceInformationMarkerEnd(composer)
            ArtistTrackRow(
                item,
                isCurrentTrack,
                isPlayEnabled,
                rememberedValue as () -> Unit,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the previously composed row.
            composer.skipToGroupEnd()
        }
    }
}
