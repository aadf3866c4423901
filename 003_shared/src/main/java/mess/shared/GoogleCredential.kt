package mess.shared

import kotlinx.serialization.Serializable

/**
 * An authorization code from Google's consent step, with the PKCE verifier and the redirect URI it
 * was issued for; the server exchanges it for the account.
 */
@Serializable
data class GoogleCredential(
    val authCode: String,
    val pkceVerifier: String,
    val redirectUri: String,
)
