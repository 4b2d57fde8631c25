/*
 * Ends a horizontal drag of the album art: picks a direction from the drag offset or fling
 * velocity, then either animates back to zero or slides the art out, switches track through the
 * view model, and slides it back in.
 */
package com.gg.musicplayer.ui.player

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State

private suspend fun flingArtSwipe(
    artSizePx: Float,
    flingVelocityThresholdPx: Float,
    swipeOutPx: Float,
    viewModel: PlayerViewModel,
    artOffsetPx: MutableFloatState,
    uiState: State<PlayerUiState>,
    velocityX: Float,
) {
    // A drag counts past 30% of the art size, so 300px art must move beyond 90px either way.
    val threshold = artSizePx * 0.3f
    // -1 swipes to the next track, 1 to the previous one (not for guests), 0 snaps back
    val dir =
        when {
            artOffsetPx.floatValue < -threshold ||
                velocityX < -flingVelocityThresholdPx -> -1
            !uiState.value.isGuest && (
                (artOffsetPx.floatValue > threshold) ||
                velocityX > flingVelocityThresholdPx
            ) -> 1

            else -> 0
        }
    if (dir == 0) {
        animate(artOffsetPx.floatValue, 0f, animationSpec = tween(200)) { v, _ -> artOffsetPx.floatValue = v }
        return
    }
    val targetOut = dir * swipeOutPx
    animate(artOffsetPx.floatValue, targetOut, animationSpec = tween(160)) { v, _ -> artOffsetPx.floatValue = v }
    if (dir < 0) {
        viewModel.next()
    } else {
        viewModel.previous()
    }
    // Starting from the mirrored off-screen offset makes the new track's art enter from the
    // opposite side.
    animate(-targetOut, 0f, animationSpec = tween(220)) { v, _ -> artOffsetPx.floatValue = v }
}
