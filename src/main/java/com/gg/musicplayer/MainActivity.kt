/*
 * Hosts the app's whole Compose UI: onCreate builds the auth repository and view-model, handles
 * any auth deep link, starts the self-updater, asks for notification permission and then shows
 * either the sign-in flow or the player shell, chosen from the auth state. One PlayerViewModel
 * exists for each login mode (guest or signed in). It is registered as the active one so that
 * user-interaction and resume events reach it, and it is released when it leaves composition.
 * Google sign-in runs in lifecycleScope and reports cancellation, success or failure back to
 * AuthViewModel.
 */
package com.gg.musicplayer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.data.repository.MusicRepository
import com.gg.musicplayer.playback.PlaybackService
import com.gg.musicplayer.ui.AppShell
import com.gg.musicplayer.ui.login.AuthFlow
import com.gg.musicplayer.ui.login.AuthViewModel
import com.gg.musicplayer.ui.login.GoogleAuthClient
import com.gg.musicplayer.ui.player.PlayerViewModel
import com.gg.musicplayer.ui.theme.GGMusicPlayerTheme
import com.gg.musicplayer.update.Updater
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var authRepository: AuthRepository
    private lateinit var googleAuthClient: GoogleAuthClient

    /** Player view-model currently on screen; receives user-interaction events. */
    private var activePlayerViewModel: PlayerViewModel? = null

    private lateinit var authViewModel: AuthViewModel

    /**
     * Registered as a field because registerForActivityResult must be called before the activity
     * is started; the grant or denial result is not used.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* Result is ignored. */ }

    /**
     * The player view-model stays null while the sign-in flow is shown, so touches and resumes are
     * then forwarded to nothing.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        activePlayerViewModel?.recordUserInteraction()
    }
    override fun onResume() {
        super.onResume()
        activePlayerViewModel?.recordUserInteraction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // authViewModel must exist before handleAuthDeepLink runs below, because that method calls
        // into it.
        authRepository = AuthRepository(NetworkModule.api(), NetworkModule.tokenStore())
        authViewModel = AuthViewModel(authRepository)

        googleAuthClient = GoogleAuthClient(this)

        // Only the launching intent is handled here; intents that arrive later come through
        // onNewIntent.
        handleAuthDeepLink(intent)

        // Self-updater: checks the update endpoint for a newer APK.
        Updater.init(
            this,
            "https://apks.updates.example/com.gg.musicplayer/check-update",
            R.drawable.ic_stat_music
        ) { PlaybackService.isPlaying }

        // POST_NOTIFICATIONS is a runtime permission on API 33+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 no prompt is made.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        setContent {
            GGMusicPlayerTheme {
                val st by authViewModel.state.collectAsState()

                // Keyed on both messages, so the effect runs again whenever either changes; info
                // wins over error when both are set, and nothing is toasted unless the user is
                // logged in.
                LaunchedEffect(st.info, st.error) {
                    if (st.loggedIn && (st.info ?: st.error) != null) {
                        Toast.makeText(
                            this@MainActivity,
                            st.info ?: st.error ?: "",
                            Toast.LENGTH_LONG
                        ).show()
                        authViewModel.clearMessages()
                    }
                }

                // Update banner above the main content.
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start
                ) {
                    com.gg.musicplayer.update.UpdateBanner()
                    androidx.compose.foundation.layout.Box(
                        modifier = androidx.compose.ui.Modifier.weight(1f),
                        contentAlignment = androidx.compose.ui.Alignment.TopStart
                    ) {
                // The auth flow shows only when the user is neither logged in nor a guest.
                if (!st.loggedIn && !st.guest) {
                    AuthFlow(
                        vm = authViewModel,
                        onGoogleSignIn = ::startGoogleSignIn
                    )
                } else {
                    // In this branch, not logged in implies guest mode.
                    val isGuest = !st.loggedIn
                    // Keyed on isGuest, so moving between guest and signed-in builds a new
                    // view-model with a new MusicRepository, while other state changes reuse the
                    // existing one.
                    val pvm = remember(isGuest) {
                        PlayerViewModel(
                            context = applicationContext,
                            repository = MusicRepository(NetworkModule.api()),
                            isGuest = isGuest,
                            onLoggedOut = { authViewModel.onLoggedOut() },
                            onLeaveGuest = { screen -> authViewModel.leaveGuest(screen) }
                        )
                    }
                    // When pvm changes or this branch leaves composition, onDispose clears the
                    // active reference and releases the old view-model before any replacement is
                    // registered.
                    DisposableEffect(pvm) {
                        activePlayerViewModel = pvm
                        onDispose {
                            activePlayerViewModel = null
                            pvm.release()
                        }
                    }
                    AppShell(pvm)
                }
                    } // Box
                } // Column wrapping Box + Banner
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest one.
        setIntent(intent)
        handleAuthDeepLink(intent)
    }

    private fun startGoogleSignIn() {
        authViewModel.setGoogleLoading()
        lifecycleScope.launch {
            try {
                val idToken = googleAuthClient.requestIdToken()
                // A null token counts as cancellation, while a thrown exception counts as failure
                // and passes its message, which may be null.
                if (idToken == null) {
                    authViewModel.googleSignInCancelled()
                } else {
                    authViewModel.signInWithGoogle(idToken)
                }
            } catch (e: Exception) {
                authViewModel.googleSignInFailed(e.message)
            }
        }
    }

    /**
     * Handles password-reset and verify-email links (`https://.../auth/...?token=...`)
     * opened as deep links.
     */
    private fun handleAuthDeepLink(intent: Intent?) {
        // Only https links with a non-blank token are acted on, and the host is not checked; for
        // example, /auth/verify-email?token=x matches the verify prefix, a missing token becomes
        // "" and is rejected, and any other path is ignored.
        val data: Uri = intent?.data ?: return
        if (data.scheme != "https") return
        val token = data.getQueryParameter("token") ?: ""
        if (token.isBlank()) return
        val path = data.path ?: ""
        when {
            path.startsWith("/auth/reset") -> {
                authViewModel.openResetFromDeepLink(token)
            }
            path.startsWith("/auth/verify") -> {
                authViewModel.verifyEmailFromDeepLink(token)
            }
        }
    }
}
