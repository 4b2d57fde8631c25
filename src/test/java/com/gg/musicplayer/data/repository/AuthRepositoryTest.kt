/*
 * Runs AuthRepository against the replacement server. It covers login, registration, password
 * reset and email verification. Each test resets the server and client state first. Results are
 * checked by the Result's exception message, by whether a token was stored, and through the
 * server's mail log and issued tokens.
 */
package com.gg.musicplayer.data.repository

import com.gg.musicplayer.TestServer
import com.gg.musicplayer.data.network.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * This reads TestServer.server directly to reach mailLog and latestToken.
     */
    private val server = TestServer.server
    private val store get() = NetworkModule.tokenStore()
    /**
     * Both are getters, so each use asks NetworkModule for its current store and api.
     */
    private val auth get() = AuthRepository(NetworkModule.api(), store)

    @Before
    fun setUp() {
        TestServer.resetClient()
    }

    /**
     * nanoTime makes each address new, so registration never collides with an earlier test's
     * account.
     */
    private fun newEmail() = "auth${System.nanoTime()}@test.example"

    /**
     * This is null on success; on failure it gives the message the repository put into the
     * exception.
     */
    private fun Result<Unit>.message() = exceptionOrNull()?.message

    @Test
    fun loginSavesATokenTheServerAcceptsOnlyForTheRightPassword() = runBlocking {
        assertEquals("Грешен имейл или парола.", auth.login("user@gg.example", "wrong-password").message())
        // A failed login must leave no token stored.
        assertNull(store.getToken())

        assertTrue(auth.login("user@gg.example", "user12345").isSuccess)
        assertNotNull(store.getToken())
        // bootstrap only succeeds with a token the server accepts, so the user's name proves the
        // stored token works.
        assertEquals("User", MusicRepository(NetworkModule.api()).bootstrap().user.name)
    }

    @Test
    fun registerRejectsAWeakPasswordAndATakenEmail() = runBlocking {
        val email = newEmail()
        assertEquals("Провери данните — паролата трябва да е поне 8 символа.", auth.register("Ана", email, "short").message())
        // A rejected registration stores no token either.
        assertNull(store.getToken())

        assertTrue(auth.register("Ана", email, "long-enough").isSuccess)
        // A successful registration signs in straight away, so bootstrap already returns the new
        // user.
        assertEquals("Ана", MusicRepository(NetworkModule.api()).bootstrap().user.name)
        // The same address in upper case is refused, so the server compares emails without regard
        // to case.
        assertEquals("Вече има акаунт с този имейл.", auth.register("Ана", email.uppercase(), "long-enough").message())
    }

    @Test
    fun forgotPasswordMailsAResetLinkThatSetsTheNewPasswordOnce() = runBlocking {
        val email = newEmail()
        auth.register("Боби", email, "first-pass").getOrThrow()
        // This signs out, so the reset flow runs without a session.
        store.clearToken()

        assertTrue(auth.forgotPassword(email).isSuccess)
        assertTrue(server.mailLog.last().startsWith("https://media-service.example/auth/reset?token="))
        // The token is read from the server, not parsed out of the mailed link.
        val token = server.latestToken("reset")!!
        assertEquals("Паролите не съвпадат.", auth.resetPassword(token, "second-pass", "other-pass").message())
        assertEquals("Паролата трябва да е поне 8 символа.", auth.resetPassword(token, "short", "short").message())
        assertTrue(auth.resetPassword(token, "second-pass", "second-pass").isSuccess)
        // The mismatch and length errors leave the token usable, but the successful reset uses it
        // up.
        assertEquals("Линкът е невалиден или изтекъл. Поискай нов.", auth.resetPassword(token, "third-pass", "third-pass").message())

        // After the reset only the new password logs in.
        assertTrue(auth.login(email, "first-pass").isFailure)
        assertTrue(auth.login(email, "second-pass").isSuccess)
    }

    @Test
    fun verifyEmailAcceptsTheMailedLinkOnce() = runBlocking {
        auth.register("Вера", newEmail(), "verify-pass").getOrThrow()
        assertTrue(server.mailLog.last().startsWith("https://media-service.example/auth/verify?token="))
        val token = server.latestToken("verify")!!

        assertTrue(auth.verifyEmail(token).isSuccess)
        // A verify token, like a reset token, works only once.
        assertEquals("Линкът е невалиден или изтекъл. Поискай нов.", auth.verifyEmail(token).message())
    }
}
