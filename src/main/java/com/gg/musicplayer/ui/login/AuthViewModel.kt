/*
 * Holds the state of the account screens as one AuthUiState in a StateFlow, which the UI reads
 * through state and changes only by calling these methods. Each action that talks to the backend
 * first checks its input on the spot and then goes through run, which shows loading, launches the
 * repository call in viewModelScope and writes the failure. Success handlers write the next state
 * themselves: login, register and Google sign-in keep the current screen and mark the user logged
 * in, while the reset and deep-link paths replace the whole state. The guest flag is kept in step
 * with NetworkModule, which is updated before the state is published.
 */
package com.gg.musicplayer.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Account flows: login, guest entry, password register, Google sign-in,
 * email verification and the forgot/reset-password sequence.
 */
class AuthViewModel(private val authRepository: AuthRepository) : ViewModel() {

    /**
     * The starting login and guest flags are read once, when the view model is built; all other
     * fields take AuthUiState's defaults.
     */
    private val _state = MutableStateFlow(
        AuthUiState(
            isLoggedIn = authRepository.isLoggedIn(),
            isGuestMode = NetworkModule.isGuestMode(),
        )
    )
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Error and message are cleared so feedback from one screen does not carry over to the next.
     */
    fun go(screen: AuthScreen) {
        _state.value = _state.value.copy(screen = screen, error = null, message = null)
    }

    fun clearMessages() {
        _state.value = _state.value.copy(error = null, message = null)
    }

    /**
     * Replaces the whole state rather than copying it, so the screen, guest flag and messages fall
     * back to defaults; NetworkModule's guest mode is not touched here.
     */
    fun onLoggedOut() {
        _state.value = AuthUiState(isLoggedIn = false)
    }

    /** Skips the account flow and switches the network layer to guest mode. */
    fun continueAsGuest() {
        NetworkModule.setGuestMode(true)
        _state.value = AuthUiState(isLoggedIn = false, isGuestMode = true)
    }

    /** Leaves guest mode to an account screen (default: login). */
    fun leaveGuest(screen: AuthScreen = AuthScreen.LOGIN) {
        NetworkModule.setGuestMode(false)
        _state.value = AuthUiState(screen = screen, isLoggedIn = false, isGuestMode = false)
    }

    /**
     * Has a side effect: it turns off guest mode in the network layer before returning. The copy
     * keeps the current screen and message, and the error was already cleared when run started.
     */
    private fun loggedInState(): AuthUiState {
        NetworkModule.setGuestMode(false)
        return _state.value.copy(
            isLoading = false, isLoggedIn = true, isGuestMode = false
        )
    }

    /**
     * Google sign-in lifecycle:
     * loading, then cancelled (silent), failed (error) or signInWithGoogle.
     */
    fun setGoogleLoading() {
        // Unlike run, this also clears message, so no notice from an earlier step stays on screen
        // during Google sign-in.
        _state.value = _state.value.copy(isLoading = true, error = null, message = null)
    }

    fun googleSignInCancelled() {
        _state.value = _state.value.copy(isLoading = false)
    }

    fun googleSignInFailed(message: String?) {
        _state.value = _state.value.copy(
            isLoading = false,
            error = message ?: "Неуспешен вход с Google.",
        )
    }

    fun signInWithGoogle(idToken: String) = run(
        call = { authRepository.googleSignIn(idToken) },
        onSuccess = { _state.value = loggedInState() },
        fallbackError = "Грешка при вход с Google",
    )

    fun login(email: String, password: String) {
        // Validation errors are set without changing isLoading and without starting a call.
        if (email.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "Въведи имейл и парола.")
            return
        }
        run(
            call = { authRepository.login(email.trim(), password) },
            onSuccess = { _state.value = loggedInState() },
            fallbackError = "Грешка при вход",
        )
    }

    fun register(name: String, email: String, password: String, confirm: String) {
        // Checks run in a fixed order, and only the first failure is shown. For example, password
        // "abc" with confirm "xyz" reports the length error, not the mismatch. A blank confirm is
        // caught by the mismatch check.
        if (name.isBlank() || email.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "Попълни всички полета.")
            return
        }
        // The password is not trimmed, so spaces count toward the 8-character minimum, while name
        // and email are trimmed before sending.
        if (password.length < 8) {
            _state.value = _state.value.copy(error = "Паролата трябва да е поне 8 символа.")
            return
        }
        if (password != confirm) {
            _state.value = _state.value.copy(error = "Паролите не съвпадат.")
            return
        }
        run(
            call = { authRepository.register(name.trim(), email.trim(), password) },
            onSuccess = { _state.value = loggedInState() },
            fallbackError = "Грешка при регистрация",
        )
    }

    /** Step 1 of the reset sequence: ask the backend to email the code/link. */
    fun forgotPassword(email: String) {
        if (email.isBlank()) {
            _state.value = _state.value.copy(error = "Въведи имейл.")
            return
        }
        // The success handler must clear isLoading itself, because run resets it only on failure.
        run(
            call = { authRepository.forgotPassword(email.trim()) },
            onSuccess = {
                _state.value = _state.value.copy(
                    screen = AuthScreen.RESET,
                    isLoading = false,
                    error = null,
                    // Worded so it doesn't reveal whether the account exists.
                    message = "Ако има акаунт с този имейл, изпратихме линк за смяна на паролата. Отвори линка от писмото или въведи кода тук.",
                )
            },
            fallbackError = "Грешка при заявката",
        )
    }

    /** Step 2: send the emailed code + the new password. */
    fun resetPassword(token: String, password: String, confirm: String) {
        // The token is sent as typed, without trimming.
        if (token.isBlank()) {
            _state.value = _state.value.copy(error = "Въведи кода от имейла.")
            return
        }
        if (password.length < 8) {
            _state.value = _state.value.copy(error = "Новата парола трябва да е поне 8 символа.")
            return
        }
        if (password != confirm) {
            _state.value = _state.value.copy(error = "Паролите не съвпадат.")
            return
        }
        run(
            call = { authRepository.resetPassword(token, password, confirm) },
            onSuccess = {
                _state.value = AuthUiState(
                    screen = AuthScreen.LOGIN,
                    message = "Паролата е сменена. Влез с новата.",
                    isLoggedIn = false,
                )
            },
            fallbackError = "Грешка при смяната на паролата",
        )
    }

    /**
     * A password-reset link from an email was opened.
     * Any open session is forgotten first, so the reset screen can't be
     * bypassed; the screen opens locked with the token pre-filled.
     */
    fun openResetFromDeepLink(token: String) {
        authRepository.forgetSession()
        _state.value = AuthUiState(
            screen = AuthScreen.RESET,
            isLoggedIn = false,
            resetToken = token,
            isResetLink = true,
        )
    }

    /**
     * An email-verification link was opened. Confirmation only: the current
     * screen and session state are left as they are.
     */
    fun verifyEmailFromDeepLink(token: String) {
        // This path does not use run, so both of its branches reset isLoading themselves. The
        // screen and login flags stay as they are in each outcome.
        _state.value = _state.value.copy(isLoading = true, error = null, message = null)
        viewModelScope.launch {
            authRepository.verifyEmail(token).fold(
                onSuccess = {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        message = "Имейлът е потвърден.",
                    )
                },
                onFailure = {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = it.message ?: "Неуспешно потвърждаване на имейла.",
                    )
                },
            )
        }
    }

    /**
     * Sets loading and clears only the error, so an earlier message stays visible. It then runs
     * call in viewModelScope, so the work stops when the view model is cleared. On failure it
     * shows the exception's message, or fallbackError when that message is null. On success it
     * hands everything to onSuccess, which has to reset isLoading.
     */
    private fun run(
        call: suspend () -> Result<Unit>,
        onSuccess: () -> Unit,
        fallbackError: String,
    ) {
        _state.value = _state.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            call().fold(
                onSuccess = { onSuccess() },
                onFailure = { err ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = err.message ?: fallbackError,
                    )
                },
            )
        }
    }
}
