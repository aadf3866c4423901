/*
 * Serializable user profile with identity, display text, nullable avatar ids, online status and a
 * nullable last-seen time.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val bio: String,
    val avatarId: String?,
    val avatarThumbId: String?,
    val online: Boolean,
    val lastSeenAt: Long?,
)
