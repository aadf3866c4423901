/*
 * Serializable profile update body whose displayName and bio may each be omitted, decoding as
 * null.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(val displayName: String? = null, val bio: String? = null)
