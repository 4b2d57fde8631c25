/*
 * Suspends while the scaffold's bottom sheet animates to its partially expanded height.
 */
package com.gg.musicplayer.ui.player

import androidx.compose.material3.BottomSheetScaffoldState

private suspend fun partialExpandBottomSheet(sheetState: BottomSheetScaffoldState) {
    sheetState.bottomSheetState.partialExpand()
}
