/*
 * Drives the sign-in, registration, password-reset, guest and Google paths of AuthFlow through
 * Compose actions, then checks both the view-model's state and what reached the token store. Each
 * test starts from a reset client and a new AuthViewModel built on NetworkModule's API and token
 * store. show() composes AuthFlow only while the user is neither logged in nor a guest, so a
 * successful sign-in makes the login screen leave composition. The helpers find a node by its
 * visible text, scroll it into view and then type or click. await pumps the main looper until a
 * condition on the state holds.
 */
package com.gg.musicplayer.ui.login

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.lifecycleScope
import com.gg.musicplayer.PlaybackHost
import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.NetworkModule
import com.gg.musicplayer.data.repository.AuthRepository
import com.gg.musicplayer.ui.theme.GGMusicPlayerTheme
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.GoogleSignIn

/** The account screens as MainActivity shows them: AuthFlow over AuthViewModel, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule val rule = PlaybackHost.composeRule()
    private val server = TestServer.server
    private lateinit var vm: AuthViewModel
    /**
     * Re-reads vm.state.value on every access, so each assertion sees the latest state rather than
     * an earlier snapshot.
     */
    private val st get() = vm.state.value

    @Before
    fun setUp() {
        // The reset comes before the repository is built, so the view-model talks to a fresh
        // client and an empty token store.
        TestServer.resetClient()
        vm = AuthViewModel(AuthRepository(NetworkModule.api(), NetworkModule.tokenStore()))
    }

    private fun show(onGoogleSignIn: () -> Unit = {}) = rule.setContent {
        GGMusicPlayerTheme {
            val s by vm.state.collectAsState()
            // This is the same gate MainActivity applies. Once loggedIn or guest turns true,
            // nothing here is composed, which is how the tests confirm the screen went away.
            if (!s.loggedIn && !s.guest) AuthFlow(vm = vm, onGoogleSignIn = onGoogleSignIn)
        }
    }

    /**
     * Scrolling first lets fields below the fold on the register and reset screens be typed into
     * and clicked.
     */
    private fun node(text: String) = rule.onNodeWithText(text).performScrollTo()
    private fun type(label: String, value: String) = node(label).performTextInput(value)
    private fun click(text: String) = node(text).performClick()
    // Server replies resume the view-model on the main looper, which waitUntil alone doesn't run here.
    private fun await(condition: () -> Boolean) = rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Waiting on isLoading instead of a screen change lets the helper serve both rejected and
     * accepted sign-ins.
     */
    private fun signIn(email: String, password: String) {
        type("Имейл", email)
        type("Парола", password)
        click("Влез")
        await { !st.isLoading }
    }

    @Test
    fun signInShowsTheServersErrorForAWrongPasswordThenStoresTheToken() {
        show()
        signIn("user@gg.example", "wrong-password")
        node("Грешен имейл или парола.").assertExists()
        // The rejected attempt must leave no token; only the second attempt may store one.
        assertNull(NetworkModule.tokenStore().getToken())

        // Uses replacement, not input, because the field still holds the wrong password from the
        // first attempt.
        node("Парола").performTextReplacement("user12345")
        click("Влез")
        await { !st.isLoading }
        assertTrue(st.loggedIn)
        assertNotNull(NetworkModule.tokenStore().getToken())
        rule.onNodeWithText("Влез").assertDoesNotExist()
    }

    @Test
    fun registerWithAShortPasswordShowsTheRuleAndSendsNothing() {
        show()
        click("Нямаш акаунт? Регистрирай се")
        type("Име", "Ана")
        type("Имейл", "ana@gg.example")
        type("Парола", "short")
        type("Повтори паролата", "short")
        click("Регистрирай се")
        // No await precedes this check: the message must show right after the click, while the
        // state stays on REGISTER and signed out.
        node("Паролата трябва да е поне 8 символа.").assertExists()
        assertEquals(AuthScreen.REGISTER, st.screen)
        assertFalse(st.loggedIn)
    }

    @Test
    fun forgotPasswordLeadsToResetWithTheMailedCodeThenSignInWithTheNewPassword() {
        show()
        click("Забравена парола?")
        type("Имейл", "user@gg.example")
        click("Изпрати линк")
        await { st.screen == AuthScreen.RESET }
        // The confirmation text comes from whatever message the view-model set, so it is read from
        // state rather than written out here.
        node(st.message!!).assertExists()

        // Takes the code from the server's record of the latest reset token, as a user would copy
        // it from the mail.
        type("Код от имейла", server.latestToken("reset")!!)
        type("Нова парола", "brand-new-pass")
        type("Повтори паролата", "brand-new-pass")
        click("Смени паролата")
        await { st.screen == AuthScreen.LOGIN }
        node("Паролата е сменена. Влез с новата.").assertExists()

        signIn("user@gg.example", "brand-new-pass")
        assertTrue(st.loggedIn)
    }

    @Test
    fun aResetLinkSignsOutAndLocksTheCodeField() {
        // A session saved up front lets the test prove that opening a reset link clears it.
        NetworkModule.tokenStore().saveToken("old-session")
        show()
        // runOnIdle runs the call on the UI thread once Compose has settled.
        rule.runOnIdle { vm.openResetFromDeepLink("link-token") } // as MainActivity does for /auth/reset?token=
        assertNull(NetworkModule.tokenStore().getToken())
        // The link's token fills the code field as its text, and that field must report IsEditable
        // false.
        node("link-token").assert(SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, false))
    }

    @Test
    fun continueAsGuestSwitchesToGuestMode() {
        show()
        click("Продължи като гост")
        assertTrue(st.guest)
        // Guest mode must show both in the view-model state and in NetworkModule's own flag.
        assertTrue(NetworkModule.isGuestMode())
        rule.onNodeWithText("Влез").assertDoesNotExist()
    }

    @Test
    fun googleSignInThroughTheStandInSignsInAndACancelChangesNothing() {
        GoogleSignIn.install(rule.activity)
        val google = GoogleAuthClient(rule.activity)
        // The lambda copies MainActivity's handler. It marks loading, then asks for an ID token on
        // the activity's lifecycle scope. A null token goes to googleSignInCancelled, and an
        // exception's message goes to googleSignInFailed.
        show { // MainActivity.startGoogleSignIn
            vm.setGoogleLoading()
            rule.activity.lifecycleScope.launch {
                try {
                    val idToken = google.requestIdToken()
                    if (idToken == null) vm.googleSignInCancelled() else vm.signInWithGoogle(idToken)
                } catch (e: Exception) {
                    vm.googleSignInFailed(e.message)
                }
            }
        }
        // With no account set, the attempt counts as a cancel. Afterwards the state must equal a
        // fresh AuthUiState and the login screen must still show.
        GoogleSignIn.account = null
        click("Продължи с Google")
        await { !st.isLoading }
        assertEquals(AuthUiState(), st)
        node("Влез").assertExists()

        // With an account set, the token reaches signInWithGoogle, the user is logged in and a
        // session token is stored.
        GoogleSignIn.account = GoogleSignIn.Account("gosho@gmail.example", "Гошо")
        click("Продължи с Google")
        await { !st.isLoading }
        assertTrue(st.loggedIn)
        assertNotNull(NetworkModule.tokenStore().getToken())
    }
}
