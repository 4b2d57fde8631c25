package com.gg.musicplayer.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.gg.musicplayer.data.network.NetworkModule
import coil3.compose.SubcomposeAsyncImageContent

/**
 * Track thumbnail. Loads [artwork] through Coil and falls back to a
 * gradient derived from [trackId] with a music-note (or equalizer) icon
 * when there's no artwork, loading fails, or it's still loading.
 */
@Composable
fun TrackThumbnail(
    trackId: Int,
    artwork: String?,
    modifier: Modifier = Modifier,
    /** `null` = determine size by parent (use fillMaxSize modifiers). */
    size: Dp? = 44.dp,
    cornerRadius: Dp = 6.dp,
    /** When true, shows an equalizer icon instead of a music note — useful for "now playing" rows. */
    isCurrent: Boolean = false,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Size is applied before clip, so the rounded corners match the fixed box. With a null size,
    // bounds come from the caller's modifier.
    val sized =
        modifier
            .let { if (size != null) it.size(size) else it }
            .clip(RoundedCornerShape(cornerRadius))

    // Relative artwork paths are resolved against the backend base URL.
    val resolvedUrl: String? =
        artwork?.takeIf { it.isNotBlank() }?.let { u ->
            if (u.startsWith("http")) u
            else "${NetworkModule.baseUrl.trimEnd('/')}$u"
        }

    // Loading and error both show the placeholder, so the frame is never blank.
    if (resolvedUrl != null) {
        SubcomposeAsyncImage(
            model = resolvedUrl,
            contentDescription = null,
            modifier = sized,
            loading = { ThumbnailPlaceholder(trackId, isCurrent) },
            success = {
                SubcomposeAsyncImageContent(contentScale = contentScale)
            },
            error = { ThumbnailPlaceholder(trackId, isCurrent) },
        )
    } else {
        // The placeholder fills its parent, so it needs this sized, clipped Box to bound it.
        Box(modifier = sized, contentAlignment = Alignment.TopStart) {
            ThumbnailPlaceholder(trackId, isCurrent)
        }
    }
}

@Composable
private fun ThumbnailPlaceholder(seed: Int, isCurrent: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(placeholderBrush(seed)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (isCurrent) Icons.Filled.Equalizer else Icons.Filled.MusicNote,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.9f),
        )
    }
}

/**
 * Same seed always yields the same gradient, so a track keeps its colours across recompositions.
 * If seed * 47 overflows Int, it wraps, but mod still lands in [0, 360).
 */
private fun placeholderBrush(seed: Int): Brush {
    // Non-negative hue in [0, 360) even for negative seeds.
    val hue1 = ((seed * 47).mod(360)).toFloat()
    // Second stop sits 60 degrees further round the wheel. Seed 5 gives hues 235 and 295, and seed
    // -1 gives 313 and 13.
    val hue2 = ((hue1 + 60f) % 360f)
    val c1 = Color.hsl(hue1, saturation = 0.55f, lightness = 0.42f)
    // Lower lightness makes the second stop darker than the first.
    val c2 = Color.hsl(hue2, saturation = 0.55f, lightness = 0.28f)
    return Brush.linearGradient(listOf(c1, c2))
}
