/*
 * Flips the scaffold's bottom sheet: a fully expanded sheet drops to partial height, and any other
 * current state expands fully.
 */
package com.gg.musicplayer.ui.player

import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.SheetValue

private suspend fun toggleBottomSheet(sheetState: BottomSheetScaffoldState) {
    if (sheetState.bottomSheetState.currentValue == SheetValue.Expanded) {
        sheetState.bottomSheetState.partialExpand()
    } else {
        sheetState.bottomSheetState.expand()
    }
}
