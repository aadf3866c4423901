/*
 * Serializable authentication result that bundles the access and refresh tokens, the access
 * expiry, and the user.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accessToken: String,
    val accessTokenExpiresAt: Long,
    val refreshToken: String,
    val user: UserDto
)
