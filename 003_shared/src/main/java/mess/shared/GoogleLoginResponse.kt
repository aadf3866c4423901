/*
 * Serializable Google login result whose four fields all default to null when omitted.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginResponse(
    val auth: AuthResponse? = null,
    val ticket: String? = null,
    val email: String? = null,
    val name: String? = null,
)
