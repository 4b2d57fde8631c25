/*
 * Models each step of an app update as one immutable value, with UpdateInfo carried while
 * downloading, ready, awaiting permission or installing.
 */
package com.gg.musicplayer.update

/**
 * Downloading.percent is nullable, so progress can be reported while the percentage itself is
 * unavailable.
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Downloading(val info: UpdateInfo, val percent: Int?) : UpdateState
    data class Ready(val info: UpdateInfo) : UpdateState
    data class NeedsPermission(val info: UpdateInfo) : UpdateState
    data class Installing(val info: UpdateInfo) : UpdateState
    data class Failed(val message: String) : UpdateState
}
