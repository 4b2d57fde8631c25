/*
 * Holds everything the account screens draw: which screen is active, loading, error and message
 * texts, sign-in and guest flags, and a reset token with whether it came from a link. The three
 * read-only aliases return the matching fields under other names.
 */
package com.gg.musicplayer.ui.login

enum class AuthScreen { LOGIN, REGISTER, FORGOT, RESET }

data class AuthUiState(
    val screen: AuthScreen = AuthScreen.LOGIN,
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val isLoggedIn: Boolean = false,
    val isGuestMode: Boolean = false,
    val resetToken: String? = null,
    val isResetLink: Boolean = false,
) {
    // Names MainActivity reads.
    val loggedIn get() = isLoggedIn
    val guest get() = isGuestMode
    val info get() = message
}
