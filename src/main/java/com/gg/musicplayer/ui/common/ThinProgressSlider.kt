/*
 * Draws a thin seek line and turns taps and drags over its full touch height into values in the
 * given range. The fill fraction comes from the current value, clamped to 0..1, and pointer x
 * positions are mapped back into values with the same span, so what is drawn and what is reported
 * agree.
 */
package com.gg.musicplayer.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

/**
 * Seek bar drawn as a [trackHeight] line inside a taller [touchHeight] area; a tap or a horizontal
 * drag anywhere in that area reports the value under the finger.
 */
@Composable
fun ThinProgressSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    trackHeight: Dp,
    touchHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Lets the pointer blocks, which restart only when valueRange changes, always call the latest
    // callback.
    val onChange by rememberUpdatedState(onValueChange)
    val active = MaterialTheme.colorScheme.primary
    val inactive = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f)
    // An empty or inverted range gets a span of 1 instead of dividing by zero; for example, range
    // 5..5 with value 5 draws no fill.
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
    val fraction = ((value - valueRange.start) / span).coerceIn(0f, 1f)
    // Positions past either edge are clamped; for example, range 0..180 and width 200 map x 50 to
    // 45, and x 250 to 180.
    fun valueAt(x: Float, width: Int) = valueRange.start + (x / width).coerceIn(0f, 1f) * span
    Canvas(
        modifier
            .height(touchHeight)
            .pointerInput(valueRange) { detectTapGestures { onChange(valueAt(it.x, size.width)) } }
            .pointerInput(valueRange) {
                // Reports the finger's absolute position on every move, not the drag delta, so the
                // value follows the finger.
                detectHorizontalDragGestures { change, _ -> onChange(valueAt(change.position.x, size.width)) }
            },
    ) {
        val y = size.height / 2
        val stroke = trackHeight.toPx()
        drawLine(inactive, Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
        drawLine(active, Offset(0f, y), Offset(size.width * fraction, y), stroke, StrokeCap.Round)
    }
}
