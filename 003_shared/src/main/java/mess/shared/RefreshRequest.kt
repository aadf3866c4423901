/*
 * Kotlinx-serializable payload carrying a single refresh token string.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
