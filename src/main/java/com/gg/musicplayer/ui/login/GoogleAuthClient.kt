/*
 * Asks the Android Credential Manager for a Sign in with Google credential and returns the ID
 * token it carries. The same context creates the manager and is passed to getCredential, which
 * shows the account picker. requestIdToken suspends until the user picks an account, cancels or
 * the request fails. Cancellation gives null, and any other failure reaches the caller as an
 * exception.
 */
package com.gg.musicplayer.ui.login

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class GoogleAuthClient(private val activityContext: Context) {

    private val credentialManager = CredentialManager.create(activityContext)

    suspend fun requestIdToken(): String? {
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        return try {
            // Suspends while the system sheet is open, and any GetCredentialException other than
            // cancellation propagates out of this method.
            val result = credentialManager.getCredential(activityContext, request)
            val credential = result.credential

            // Google ID tokens arrive as a CustomCredential of this type, and the check comes
            // before createFrom parses the data bundle.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            } else {
                throw IllegalStateException("Неочакван тип credential: ${credential.type}")
            }
        } catch (_: GetCredentialCancellationException) {
            // A dismissed picker becomes null instead of an error, so callers can tell a cancel
            // from a failure.
            null
        }
    }
}
