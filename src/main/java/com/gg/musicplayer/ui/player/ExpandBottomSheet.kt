/*
 * Suspends while the scaffold's bottom sheet animates to fully expanded.
 */
package com.gg.musicplayer.ui.player

import androidx.compose.material3.BottomSheetScaffoldState

private suspend fun expandBottomSheet(sheetState: BottomSheetScaffoldState) {
    sheetState.bottomSheetState.expand()
}
