package com.gg.musicplayer.ui.player

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.gg.musicplayer.data.model.Track

/**
 * Drag-to-reorder state for a track list.
 *
 * The list is reordered locally while dragging; [onDrop] is told about the
 * final position once, on drop, and only if the position changed.
 */
class QueueReorderState(
    private val listState: LazyListState,
    private val onDrop: (trackId: Int, position: Int) -> Unit,
) {
    var order by mutableStateOf<List<Track>>(emptyList())
        private set

    var draggingId by mutableStateOf<Int?>(null)
        private set

    /** Finger travel since the drag started, px. */
    var dragOffset by mutableFloatStateOf(0f)
        private set

    private var startIndex = -1

    fun sync(tracks: List<Track>) {
        // Incoming lists are ignored mid-drag so they don't overwrite the local reorder. The first
        // sync after end or cancel takes effect.
        if (draggingId == null) order = tracks
    }

    fun start(trackId: Int) {
        startIndex = order.indexOfFirst { it.id == trackId }
        // An unknown id leaves draggingId null, so drag and end do nothing.
        if (startIndex < 0) return
        draggingId = trackId
        dragOffset = 0f
    }

    fun drag(delta: Float) {
        if (draggingId == null) return
        dragOffset += delta
        swapIfNeeded()
    }

    fun end() {
        val id = draggingId ?: return
        val to = order.indexOfFirst { it.id == id }
        draggingId = null
        dragOffset = 0f
        // A row dragged back to its starting index reports nothing.
        if (to >= 0 && to != startIndex) onDrop(id, to)
    }

    /**
     * The local order is not reverted here. The next sync replaces it.
     */
    fun cancel() {
        draggingId = null
        dragOffset = 0f
    }

    /** Non-zero while the dragged row sits inside the list's edge zone — drives auto-scroll. */
    fun autoScrollAmount(): Float {
        val item = draggedItem() ?: return 0f
        val info = listState.layoutInfo
        val top = item.offset + dragOffset
        val bottom = top + item.size
        // The zone is three quarters of the row, e.g. an 80 px row gives a 60 px zone.
        val zone = item.size * 0.75f
        return when {
            top < info.viewportStartOffset + zone -> -AUTO_SCROLL_STEP
            bottom > info.viewportEndOffset - zone -> AUTO_SCROLL_STEP
            else -> 0f
        }
    }

    /** Scroll by [amount] px, keeping the dragged row glued to the finger. */
    suspend fun autoScroll(amount: Float) {
        // scrollBy returns the distance actually consumed, which is less than amount at the list
        // ends.
        dragOffset += listState.scrollBy(amount)
        swapIfNeeded()
    }

    private fun draggedItem(): LazyListItemInfo? =
        listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == draggingId }

    /**
     * Once the dragged row's projected center enters a neighbor's bounds,
     * swap with it and correct the offset by the neighbor's displacement.
     */
    private fun swapIfNeeded() {
        val dragged = draggedItem() ?: return
        val center = dragged.offset + dragOffset + dragged.size / 2f
        val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { other ->
            other.key != draggingId &&
                center >= other.offset && center <= other.offset + other.size
        } ?: return
        val from = dragged.index
        val to = target.index
        // Layout indices can lag behind order for a frame, so out-of-range indices are ignored.
        if (from !in order.indices || to !in order.indices) return
        val index = listState.firstVisibleItemIndex
        val scrollOffset = listState.firstVisibleItemScrollOffset
        val mutableOrder = order.toMutableList()
        // Moves the row rather than swapping it; the rows between shift by one.
        mutableOrder.add(to, mutableOrder.removeAt(from))
        order = mutableOrder
        // Keep the scroll position anchored when the first visible row takes part in the swap.
        if (from == index || to == index) {
            listState.requestScrollToItem(index, scrollOffset)
        }
        // The row is laid out at target's slot next frame. E.g. with dragged at 100 and target at
        // 180, the offset drops by 80 and the row stays put on screen.
        dragOffset += dragged.offset - target.offset
    }

    private companion object {
        const val AUTO_SCROLL_STEP = 18f
    }
}
