/*
 * Wraps the authentication endpoints of ApiService and turns each HTTP response into a
 * Result<Unit>. Login, registration and Google sign-in store the returned token in TokenStore,
 * which is the only shared state. Password reset, email verification and resending verification go
 * through runAuthCall instead, and no token is saved there. Caught exceptions come back as
 * failures rather than being thrown. isLoggedIn reports whether a token is stored, and logout and
 * forgetSession clear it.
 */
package com.gg.musicplayer.data.repository

import android.os.Build
import com.gg.musicplayer.data.model.AuthOkResponse
import com.gg.musicplayer.data.model.AuthRequest
import com.gg.musicplayer.data.model.ForgotPasswordRequest
import com.gg.musicplayer.data.model.GoogleAuthRequest
import com.gg.musicplayer.data.model.ResendVerificationRequest
import com.gg.musicplayer.data.model.ResetPasswordRequest
import com.gg.musicplayer.data.model.VerifyEmailRequest
import com.gg.musicplayer.data.network.ApiService
import com.gg.musicplayer.data.network.TokenStore
import com.google.gson.Gson
import retrofit2.Response

/**
 * Auth — **email + парола**.
 */
class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {
    suspend fun login(email: String, password: String): Result<Unit> =
        try {
            val res = api.login(
                AuthRequest(
                    email = email, password = password, device = Build.MODEL,
                )
            )
            val body = res.body()
            // All four checks must pass. A 2xx reply with ok set but a blank token still fails, so
            // a blank token is never saved.
            if (res.isSuccessful && body != null && body.ok && !body.token.isNullOrBlank()) {
                tokenStore.saveToken(body.token)
                Result.success(Unit)
            } else {
                // The status code picks the message. For example, 401 gives the wrong email or
                // password text, while 500 falls to the generic login text ending in "код 500".
                Result.failure(Exception(errorMessageFor(res.code(), isRegister = false)))
            }
        } catch (e: Exception) {
            // Network and parsing exceptions end up here as failures, so callers only ever inspect
            // the Result.
            Result.failure(e)
        }

    suspend fun register(name: String, email: String, password: String): Result<Unit> =
        try {
            val res = api.register(
                AuthRequest(
                    name = name, email = email, password = password, device = Build.MODEL,
                )
            )
            val body = res.body()
            if (res.isSuccessful && body != null && body.ok && !body.token.isNullOrBlank()) {
                tokenStore.saveToken(body.token)
                Result.success(Unit)
            } else {
                // In registration, 409 means the email is already taken, and 422 here points to
                // the password-length rule rather than generic invalid data.
                Result.failure(Exception(errorMessageFor(res.code(), isRegister = true)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    /** Вход / регистрация с Google ID token. */
    suspend fun googleSignIn(idToken: String): Result<Unit> =
        try {
            val res = api.googleAuth(
                GoogleAuthRequest(id_token = idToken, device = Build.MODEL),
            )
            val body = res.body()
            if (res.isSuccessful && body != null && body.ok && !body.token.isNullOrBlank()) {
                tokenStore.saveToken(body.token)
                Result.success(Unit)
            } else {
                val code = res.code()
                // Google sign-in has its own mapping. Any code not listed, such as 500, is echoed
                // inside the generic Google message.
                val message = when (code) {
                    401 -> "Google не потвърди входа. Опитай пак."
                    422 -> "Липсва Google токен."
                    else -> "Грешка при вход с Google (код $code)."
                }
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * The email is trimmed before sending, and the same is done for the tokens and the resend
     * email below. Passwords are sent unchanged.
     */
    suspend fun forgotPassword(email: String): Result<Unit> =
        runAuthCall { api.forgotPassword(ForgotPasswordRequest(email.trim())) }

    suspend fun resetPassword(token: String, password: String, confirm: String): Result<Unit> =
        runAuthCall {
            api.resetPassword(
                ResetPasswordRequest(token = token.trim(), password = password, password_confirmation = confirm)
            )
        }

    suspend fun verifyEmail(token: String): Result<Unit> =
        runAuthCall { api.verifyEmail(VerifyEmailRequest(token.trim())) }

    suspend fun resendVerification(email: String): Result<Unit> =
        runAuthCall { api.resendVerification(ResendVerificationRequest(email.trim())) }

    /** Общо изпълнение за auth-крайни точки, които връщат { ok, error }. */
    private suspend fun runAuthCall(
        call: suspend () -> Response<AuthOkResponse>,
    ): Result<Unit> = try {
        val res = call()
        val body = res.body()
            ?: res.errorBody()?.let { runCatching { Gson().fromJson(it.charStream(), AuthOkResponse::class.java) }.getOrNull() }
        // An error body that happens to carry ok set is still rejected, because isSuccessful is
        // also required.
        if (res.isSuccessful && body != null && body.ok) {
            Result.success(Unit)
        } else {
            // For example, a 422 with error "weak_password" yields the eight-character message. A
            // null error with status 500 yields the generic message with code 500.
            Result.failure(Exception(messageForAuthError(body?.error, res.code())))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Човешко съобщение за кодовете от бекенда (`error`). */
    private fun messageForAuthError(error: String?, code: Int): String = when (error) {
        "invalid_or_expired" -> "Линкът е невалиден или изтекъл. Поискай нов."
        "weak_password" -> "Паролата трябва да е поне 8 символа."
        "password_mismatch" -> "Паролите не съвпадат."
        "missing_fields" -> "Попълни всички полета."
        else -> "Възникна грешка (код $code)."
    }

    /** true ако има запазен token. */
    fun isLoggedIn(): Boolean = tokenStore.getToken() != null

    /** Logout към сървъра; token-ът се изтрива и при мрежова грешка. */
    suspend fun logout() {
        // Server errors are swallowed so that clearToken below always runs, even when offline.
        try { api.logout() } catch (_: Exception) {}
        tokenStore.clearToken()
    }

    /** Изтрива token без мрежова заявка. */
    fun forgetSession() {
        tokenStore.clearToken()
    }

    /**
     * Login and registration share this mapping. The flag matters because 422 means different
     * things on each path.
     */
    private fun errorMessageFor(code: Int, isRegister: Boolean): String = when {
        isRegister -> when (code) {
            409 -> "Вече има акаунт с този имейл."
            422 -> "Провери данните — паролата трябва да е поне 8 символа."
            else -> "Грешка при регистрация (код $code)."
        }
        else -> when (code) {
            401 -> "Грешен имейл или парола."
            422 -> "Невалидни данни."
            else -> "Грешка при вход (код $code)."
        }
    }
}
