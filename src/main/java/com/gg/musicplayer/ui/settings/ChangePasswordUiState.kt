/*
 * Immutable snapshot of the password-change screen: progress, sent link, messages and completion.
 */
package com.gg.musicplayer.ui.settings

data class ChangePasswordUiState(
    val loading: Boolean = false,
    val linkSent: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val done: Boolean = false
)
