/*
 * Stand-in for Google sign-in (the Play services credential provider that androidx.credentials'
 * CredentialManager asks for a Google ID token), for running and testing here.
 *
 * CredentialManager finds it the way it finds Play services' provider on a device whose platform
 * has no credential service: a service in the app's package whose meta-data
 * "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names a CredentialProvider class. [install] adds
 * that entry and takes away Robolectric's framework credential service, which never answers. It answers a Google ID-token request with an ID token for the account it is given
 * ([account]; null answers as the user cancelling the account chooser). Tokens are JWT-shaped,
 * signed with HMAC-SHA256 under a key made per run; the stand-in media server checks them
 * with [verify], as a real server checks Google's signature.
 */
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    data class Account(val email: String, val name: String)

    /** What a verified ID token says (the claims a server reads). */
    data class Claims(val iss: String, val aud: String, val sub: String, val email: String,
                      val email_verified: Boolean, val name: String, val iat: Long, val exp: Long)

    companion object {
        private const val ISSUER = "https://accounts.google.com"
        private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        private val gson = Gson()

        /** The account the next sign-in picks; null: the user cancels. */
        @Volatile var account: Account? = null

        /** Makes this provider the one CredentialManager finds (call before the activity starts). */
        fun install(context: Context) {
            val holder = ServiceInfo().apply {
                packageName = context.packageName
                name = "stubs.GoogleSignInMetadataHolder"
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignIn::class.java.name)
                }
            }
            shadowOf(context.packageManager).addOrUpdateService(holder)
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }

        /** The claims of an ID token this stand-in issued and that hasn't expired, else null. */
        fun verify(idToken: String): Claims? {
            val parts = idToken.split('.')
            if (parts.size != 3 || !sign("${parts[0]}.${parts[1]}").contentEquals(decode(parts[2]))) return null
            val claims = runCatching { gson.fromJson(String(decode(parts[1])), Claims::class.java) }.getOrNull()
            return claims?.takeIf { it.iss == ISSUER && it.exp > System.currentTimeMillis() / 1000 }
        }

        private fun issue(account: Account, audience: String): String {
            val now = System.currentTimeMillis() / 1000
            val claims = Claims(ISSUER, audience, "g-" + account.email.lowercase().hashCode().toUInt(),
                account.email, true, account.name, now, now + 3600)
            val body = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + encode(gson.toJson(claims).toByteArray())
            return body + "." + encode(sign(body))
        }

        private fun sign(data: String): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

        private fun encode(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        private fun decode(s: String): ByteArray = runCatching { Base64.getUrlDecoder().decode(s) }.getOrDefault(ByteArray(0))
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val audience = request.credentialOptions.firstNotNullOfOrNull {
            (it as? GetSignInWithGoogleOption)?.serverClientId ?: (it as? GetGoogleIdOption)?.serverClientId
        }
        val chosen = account
        executor.execute {
            when {
                audience == null -> callback.onError(NoCredentialException("No Google ID-token option in the request"))
                chosen == null -> callback.onError(GetCredentialCancellationException("Account chooser cancelled"))
                else -> callback.onResult(GetCredentialResponse(
                    GoogleIdTokenCredential.Builder().setId(chosen.email).setDisplayName(chosen.name)
                        .setIdToken(issue(chosen, audience)).build()
                ))
            }
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
