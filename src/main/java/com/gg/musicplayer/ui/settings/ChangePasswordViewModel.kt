/*
 * Drives a two-step password change for one fixed account email. sendCode asks AuthRepository to
 * mail a reset code, then change checks the code and new password locally and submits them through
 * resetPassword. Both steps publish through one StateFlow, each update copying the current value
 * so other fields carry over.
 */
package com.gg.musicplayer.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gg.musicplayer.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChangePasswordViewModel(
    private val authRepository: AuthRepository,
    private val email: String
) : ViewModel() {

    private val _state = MutableStateFlow(ChangePasswordUiState())
    val state: StateFlow<ChangePasswordUiState> = _state.asStateFlow()

    fun sendCode() {
        // A blank email fails at once with no network call, and loading is left untouched.
        if (email.isBlank()) {
            _state.value = _state.value.copy(error = "Няма имейл за акаунта.")
            return
        }
        // Clears earlier messages so a stale error or info does not show during the new attempt.
        _state.value = _state.value.copy(loading = true, error = null, info = null)
        viewModelScope.launch {
            authRepository.forgotPassword(email)
                .onSuccess {
                    // Nothing in this class resets linkSent, so it stays true after the first
                    // success.
                    _state.value = _state.value.copy(
                        loading = false,
                        linkSent = true,
                        info = "Изпратихме код за смяна на паролата на $email. Отвори линка от писмото или въведи кода тук."
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.message ?: "Грешка при изпращането."
                    )
                }
        }
    }

    fun change(code: String, password: String, confirm: String) {
        // Checks stop at the first failure, e.g. a blank code reports only that error even if the
        // passwords also differ.
        if (code.isBlank()) {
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
        // info is not cleared here, so the code-sent message stays visible while the reset runs.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            authRepository.resetPassword(code, password, confirm)
                .onSuccess { _state.value = _state.value.copy(loading = false, done = true) }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.message ?: "Грешка при смяната на паролата."
                    )
                }
        }
    }
}
